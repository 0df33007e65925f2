package org.cyberix.model.billing;

/** Stands in for the platform: the status of a subscription or service instance. */
public enum InstanceStatusEnum {
    INACTIVE, ACTIVE, SUSPENDED, TERMINATED
}
