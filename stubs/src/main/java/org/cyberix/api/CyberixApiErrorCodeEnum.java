package org.cyberix.api;

/** Stands in for the platform: the error codes of its API. */
public enum CyberixApiErrorCodeEnum {
    INVALID_PARAMETER, MISSING_PARAMETER, ENTITY_DOES_NOT_EXISTS_EXCEPTION, ACTION_FORBIDDEN, BUSINESS_API_EXCEPTION, GENERIC_API_EXCEPTION
}
