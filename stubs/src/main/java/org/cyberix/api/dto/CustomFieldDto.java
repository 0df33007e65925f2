package org.cyberix.api.dto;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: one custom field value of an API payload. */
@Getter
@Setter
public class CustomFieldDto {

    private String code;

    private String stringValue;
}
