package org.cyberix.api.rest.impl;

import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stands in for the platform: the base of its REST resources. */
public abstract class BaseRs {

    protected Logger log = LoggerFactory.getLogger(getClass());

    /** Reports a failed call: status FAIL, the exception's message. */
    protected void processException(Exception e, ActionStatus status) {
        log.warn("Failed to execute API: {}", e.getMessage());
        status.setStatus(ActionStatusEnum.FAIL);
        status.setMessage(e.getMessage());
    }
}
