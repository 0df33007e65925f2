/*
 * Carries a terminal report request: sales org, month, customer id, gidate, command post and the
 * list of sales, each sale nesting its terminals. Its one method builds a custom entity instance
 * that records a report file's name and status under a customer's code.
 */
package org.cyberix.dto.terminalreport;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.CustomEntityInstanceDto;
import org.cyberix.api.dto.CustomFieldDto;
import org.cyberix.api.dto.CustomFieldsDto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Setter
@Getter
@ToString
@EqualsAndHashCode()
@Accessors(chain = true)
public class ReportRequestDTO {

    public static final String FILENAME = "FILENAME";
    /**
     * Custom entity template code under which report file records are created.
     */
    public static final String CET_CODE = "SLM_FILE";
    public static final String STATUS = "STATUS";

    private String salesOrg;
    private String month;
    private String customerId;
    private String gidate;
    private String commandPost;
    private List<ReportSalesRequestDTO> sales;

    /**
     * Takes the customer id as a parameter instead of reading the customerId field, so the entity
     * code comes only from the caller.
     */
    public CustomEntityInstanceDto toCustomEntity(String customerId, String filename, String status){
        CustomEntityInstanceDto ceiDto = new CustomEntityInstanceDto();
        ceiDto.setCode(customerId);
        ceiDto.setCetCode(CET_CODE);

        // The list gets exactly two fields, FILENAME then STATUS, each holding a string value.
        List<CustomFieldDto> customField = new ArrayList<>();
        CustomFieldDto customEntityFilename = new CustomFieldDto();
        customEntityFilename.setCode(FILENAME);
        customEntityFilename.setStringValue(filename);
        customField.add(customEntityFilename);

        CustomFieldDto customEntityStatus = new CustomFieldDto();
        customEntityStatus.setCode(STATUS);
        customEntityStatus.setStringValue(status);
        customField.add(customEntityStatus);

        CustomFieldsDto customFieldsDto = new CustomFieldsDto();
        customFieldsDto.setCustomField(customField);
        ceiDto.setCustomFields(customFieldsDto);

        return ceiDto;
    }

}
