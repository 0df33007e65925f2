package org.cyberix.dto.terminal.action.declostswap;

import lombok.Data;

/**
 * The terminal known by oldSN takes newSN in its place.
 */
@Data
public class DecListSwapDTO {

    private String oldSN;
    private String newSN;
}
