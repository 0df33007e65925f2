package org.cyberix.exception;

import org.cyberix.api.CyberixApiErrorCodeEnum;

/** A request to the project's API was refused; it carries the API error code. */
public class IngenicoBusinessApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CyberixApiErrorCodeEnum errorCode;

    /**
     * Defaults the code to BUSINESS_API_EXCEPTION. This is a checked exception, unlike
     * IngenicoBusinessException, so callers must declare or catch it.
     */
    public IngenicoBusinessApiException(String message) {
        this(CyberixApiErrorCodeEnum.BUSINESS_API_EXCEPTION, message);
    }

    public IngenicoBusinessApiException(CyberixApiErrorCodeEnum errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CyberixApiErrorCodeEnum getErrorCode() {
        return errorCode;
    }
}
