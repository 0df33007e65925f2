package org.cyberix.admin.exception;

/** Stands in for the platform: its unchecked business error. */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }
}
