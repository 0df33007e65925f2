/*
 * Holds one license line of a terminal's report entry: the license and its quantity, both as plain
 * strings.
 */
package org.cyberix.dto.terminalreport;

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
public class ReportLicensesRequestDTO {

    private String license;
    private String quantity;

}
