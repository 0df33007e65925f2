package org.cyberix.model.crm.custom;

/** Stands in for the platform: the types of a custom field. */
public enum CustomFieldTypeEnum {
    STRING, LONG, DATE, BOOLEAN
}
