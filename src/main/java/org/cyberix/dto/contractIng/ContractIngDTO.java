package org.cyberix.dto.contractIng;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** A contract of a subscription: its contract code and the command post it covers. */
@Setter
@Getter
@ToString
public class ContractIngDTO {

    /**
     * Both fields start null; nothing here requires either to be set.
     */
    private String code;
    private String commandPost;
}
