package org.cyberix.dto.terminal.action;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Lombok builds getters, chained setters returning this, toString, equals and hashCode from all
 * fields.
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode()
@Accessors(chain = true)
public class TerminalActionRequestDTO {

    List<String> terminalSerialNumberList;
    String billingAccountCode;
    String billingSubscriptionCode;
    /**
     * A String, not a Boolean; nothing here restricts what text it holds.
     */
    String isSimulation;

}
