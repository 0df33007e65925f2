package org.cyberix.api.dto;

/** Stands in for the platform: the outcome of an API call. */
public enum ActionStatusEnum {
    SUCCESS, FAIL, WARNING
}
