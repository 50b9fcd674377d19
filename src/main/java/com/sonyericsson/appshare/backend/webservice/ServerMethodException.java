/*
 * The one checked exception ServerMethod.execute throws for any failure: it keeps the cause as an
 * inner exception, and getMessage reports the cause's class name and message.
 */
package com.sonyericsson.appshare.backend.webservice;

public class ServerMethodException extends Exception {
    
    private static final long serialVersionUID = -4690529470533302591L;
    private final Exception mInnerException;

    public ServerMethodException(Exception innerException) {
        mInnerException = innerException;
    }
    
    Exception getInnerException() {
        return mInnerException;
    }
    
    @Override
    public String getMessage() {
        return "ServerMethodException - inner exception: " + mInnerException.getClass().getName() + ", msg=" + mInnerException.getMessage();
    }

}
