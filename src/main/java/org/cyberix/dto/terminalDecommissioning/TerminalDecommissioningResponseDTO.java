package org.cyberix.dto.terminalDecommissioning;

import java.util.List;

import org.cyberix.api.dto.ActionStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of a terminal action for one terminal: its subscription and the action's messages,
 * the first of which decides success or rejection.
 */
@Setter
@Getter
@ToString
@Accessors(chain = true)
public class TerminalDecommissioningResponseDTO {

    String subscriptionCode;
    /**
     * Starts null; callers reading the first entry must check for null or empty first.
     */
    List<ActionStatus> messageList;
}
