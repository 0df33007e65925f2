package org.cyberix.api.dto.custom;

import java.util.LinkedHashMap;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: one custom table row, its id, table and values by field. */
@Getter
@Setter
public class CustomTableRecordDto {
    private Long id;
    private String tableName;
    private LinkedHashMap<String, Object> values;
}
