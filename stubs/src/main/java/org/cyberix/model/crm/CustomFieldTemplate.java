package org.cyberix.model.crm;

import org.cyberix.model.crm.custom.CustomFieldTypeEnum;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: the definition of a custom field (here: of a job's settings). */
@Getter
@Setter
public class CustomFieldTemplate {
    private String code;
    private String appliesTo;
    private boolean active;
    private String description;
    private CustomFieldTypeEnum fieldType;
    private boolean valueRequired;
    private boolean allowEdit;
    private String defaultValue;
    private String guiPosition;
}
