package org.cyberix.api.dto.custom;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: the rows of a custom table. */
@Getter
@Setter
public class CustomTableDataDto {
    private String customTableCode;
    private List<CustomTableRecordDto> values;
}
