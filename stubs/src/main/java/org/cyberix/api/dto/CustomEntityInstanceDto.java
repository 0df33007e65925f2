package org.cyberix.api.dto;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: an instance of a custom entity template, with its fields. */
@Getter
@Setter
public class CustomEntityInstanceDto {

    private String code;

    private String cetCode;

    private CustomFieldsDto customFields;
}
