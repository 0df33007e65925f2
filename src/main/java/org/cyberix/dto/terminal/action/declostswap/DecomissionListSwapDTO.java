/*
 * Holds one list of serial numbers, the entry type of both the decommission and lost lists of a
 * daily terminal report.
 */
package org.cyberix.dto.terminal.action.declostswap;

import java.util.List;

import lombok.Data;

@Data
public class DecomissionListSwapDTO {

    private List<String> serialNumbers;
}
