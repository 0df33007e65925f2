package org.cyberix.dto.terminalreport;

import java.util.ArrayList;
import java.util.List;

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
public class ReportTerminalRequestDTO {

    /**
     * Connection times are plain strings; no date format is enforced.
     */
    private String firstConnection;
    private String lastConnection;
    private String pn;
    private String sn;
    private String sn1;
    private String sn2;
    private String sn3;
    private String sn4;
    private String sn5;
    /**
     * Starts as an empty list, so a terminal built without licenses yields an empty list rather
     * than null.
     */
    private List<ReportLicensesRequestDTO> licenses = new ArrayList<>();

    /** The terminal's serial number: sn, or its first serial number when sn is not sent. */
    public String getSn() {
        return sn != null ? sn : sn1;
    }

}
