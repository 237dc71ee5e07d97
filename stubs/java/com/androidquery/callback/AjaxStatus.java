/*
 * Stand-in for the bundled android-query library (stubs/, see README): the outcome of one request,
 * the HTTP status code and message, and the error body of a reply with code 400 or above.
 */
package com.androidquery.callback;

public class AjaxStatus {
    /** Code given when no HTTP reply was had (bad URL, no connection, unreadable body). */
    static final int NETWORK_ERROR = -101;

    private int code = NETWORK_ERROR;
    private String message;
    private String error;

    void set(int code, String message, String error) {
        this.code = code;
        this.message = message;
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getError() {
        return error;
    }
}
