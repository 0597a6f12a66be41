/*
 * A checked exception carrying a message and a server code kept as text; an int code is stored as
 * its decimal string, e.g. 500 as "500".
 */
package com.ralnezo.coolqiman.http.exception;

public class ServerException extends Exception {

    private final String code;

    public ServerException(String msg, int code) {
        this(msg, String.valueOf(code));
    }

    public ServerException(String msg, String code) {
        super(msg);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
