package org.cyberix.api.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Stands in for the platform: the status and message an API call returns. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ActionStatus {

    private ActionStatusEnum status = ActionStatusEnum.SUCCESS;

    private String message;
}
