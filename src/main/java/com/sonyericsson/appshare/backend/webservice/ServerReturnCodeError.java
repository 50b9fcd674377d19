/*
 * Carries the nonzero statusCode and message from a backend reply; parseToJSON throws it and
 * execute wraps it.
 */
package com.sonyericsson.appshare.backend.webservice;

public class ServerReturnCodeError extends Exception {

    private static final long serialVersionUID = -3581934289297550366L;

    public final int errorCode;
    public final String message;
    
    public ServerReturnCodeError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }    
    
}
