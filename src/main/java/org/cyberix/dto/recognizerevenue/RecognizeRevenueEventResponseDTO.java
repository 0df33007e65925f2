/*
 * Revenue event answer. It repeats the request's fields and adds an id, a single amount, and a
 * status with its message list.
 */
package org.cyberix.dto.recognizerevenue;

import java.util.List;

import org.cyberix.api.dto.ActionStatusEnum;

import lombok.Data;

@Data
public class RecognizeRevenueEventResponseDTO {

    private Long id;
    private String event;
    private String eventKey;
    private String salesOrg;
    private String payer;
    private String billTo;
    private String soldTo;
    private String eventDate;
    private List<RecognizeRevenueEventAmountRequestDTO> amounts;
    private Double amount;
    private String duration;
    private String offerType;
    private ActionStatusEnum status;
    private List<String> messageList;
}
