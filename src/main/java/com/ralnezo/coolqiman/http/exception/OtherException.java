/*
 * Checked exception type with only the implicit no-argument constructor.
 */
package com.ralnezo.coolqiman.http.exception;

public class OtherException extends Exception {
}
