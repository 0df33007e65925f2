package org.cyberix.dto.terminal.action;

import org.cyberix.api.dto.ActionStatusEnum;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Outcome of one terminal of a terminal action request: SUCCESS or FAIL with its message.
 */
@Setter
@Getter
@ToString
@Accessors(chain = true)
public class TerminalActionResponseDTO {

    private String serialNumber;
    private String subscriptionCode;
    private ActionStatusEnum status;
    /**
     * Chained setters return this, so status and message can be set in one expression.
     */
    private String message;

}
