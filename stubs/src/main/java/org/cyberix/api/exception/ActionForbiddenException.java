package org.cyberix.api.exception;

/** Stands in for the platform: an action the API refuses. */
public class ActionForbiddenException extends CyberixApiException {

    private static final long serialVersionUID = 1L;

    public ActionForbiddenException(String message) {
        super(message);
    }
}
