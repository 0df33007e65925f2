package org.cyberix.api.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: the custom field values of an API payload. */
@Getter
@Setter
public class CustomFieldsDto {

    private List<CustomFieldDto> customField = new ArrayList<>();
}
