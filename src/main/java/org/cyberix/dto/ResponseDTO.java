package org.cyberix.dto;

import org.cyberix.api.dto.ActionStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A REST answer: its content and the status of the action.
 */
@Setter
@Getter
@ToString
public class ResponseDTO {

    /**
     * Typed as Object, so readers must cast to the expected payload type.
     */
    private Object content;
    private ActionStatus actionStatus;

}
