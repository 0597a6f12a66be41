/*
 * Declares no fields or methods of its own.
 */
package com.ralnezo.coolqiman.http.vo;

public class ComboItemBean {
}
