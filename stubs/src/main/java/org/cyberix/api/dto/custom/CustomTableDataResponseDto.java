package org.cyberix.api.dto.custom;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: the answer to a custom table listing. */
@Getter
@Setter
public class CustomTableDataResponseDto {
    private CustomTableDataDto customTableData = new CustomTableDataDto();
}
