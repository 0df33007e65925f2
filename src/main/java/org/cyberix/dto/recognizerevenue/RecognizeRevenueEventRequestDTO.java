package org.cyberix.dto.recognizerevenue;

import java.util.List;

import lombok.Data;

/** One revenue event as sent by the order system; eventDate is yyyy-MM-dd. */
@Data
public class RecognizeRevenueEventRequestDTO {

    private String event;
    private String eventKey;
    private String salesOrg;
    private String payer;
    private String billTo;
    private String soldTo;
    /**
     * Kept as a String, so the yyyy-MM-dd form is not checked when the field is set.
     */
    private String eventDate;
    private List<RecognizeRevenueEventAmountRequestDTO> amounts;
    private String duration;
    private String offerType;
}
