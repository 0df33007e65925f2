package org.cyberix.dto.terminal.action.declostswap;

import java.util.List;

import lombok.Data;

/**
 * A daily report of terminal actions: serial numbers to decommission, lost ones, and swaps.
 */
@Data
public class TerminalDecLostSwapRequestDTO {

    private List<DecomissionListSwapDTO> decomission;
    private List<DecomissionListSwapDTO> lost;
    /**
     * Each swap carries an old and a new serial number, not a plain list.
     */
    private List<DecListSwapDTO> swap;
}
