package org.cyberix.dto.terminalreport;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A V2 terminal report: each sale holds its command posts (postSap), each with its terminals.
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode()
@Accessors(chain = true)
public class ReportRequestDTO_V2 {

    private String salesOrg;
    private String month;
    private String customerId;
    private String gidate;
    /**
     * Has no commandPost field; command posts live in each sale's postSap instead.
     */
    private List<ReportSalesRequestDTO> sales;

}
