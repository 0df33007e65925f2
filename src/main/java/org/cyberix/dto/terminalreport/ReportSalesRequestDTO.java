package org.cyberix.dto.terminalreport;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One sales document; terminals stays null unless set, unlike the licenses list on a terminal.
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode()
@Accessors(chain = true)
public class ReportSalesRequestDTO {

    private String salesDoc;
    private String externalReference;
    private String tracker;
    private String commandPost;
    private List<ReportTerminalRequestDTO> terminals;
    /** In a V2 report, a sale holds its command posts, each with its terminals. */
    private List<ReportSalesRequestDTO> postSap;

}
