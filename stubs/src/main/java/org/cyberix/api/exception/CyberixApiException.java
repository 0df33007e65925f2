package org.cyberix.api.exception;

/** Stands in for the platform: the base of its API exceptions (unchecked). */
public class CyberixApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CyberixApiException(String message) {
        super(message);
    }
}
