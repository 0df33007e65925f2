package org.cyberix.api.dto.custom;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: one row to write into a custom table. */
@Getter
@Setter
public class UnitaryCustomTableDataDto {
    private String customTableCode;
    private CustomTableRecordDto value;
}
