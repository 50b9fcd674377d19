package com.sonyericsson.appshare.backend.facebook;

/**
 * Exception to notify generic errors with facebook.
 */
public class FacebookException extends Exception {
    private static final long serialVersionUID = -8586741390690639136L;

    /**
     * A reference to the inner exception.
     */
    public final Exception innerException;

    /**
     * Constructor for FacebookException.
     * @param innerException
     *            Inner exception
     */
    public FacebookException(Exception innerException) {
        this.innerException = innerException;
    }

    /**
     * This class sets no message of its own, so the message is built from the wrapped exception. A
     * null inner exception gives a fixed text.
     */
    @Override
    public String getMessage() {
        return innerException != null
                ? "The inner exception was " + innerException.getClass().getName() + ". "
                    + "Message: " + innerException.getMessage()
                : "No inner exception";
    }
}
