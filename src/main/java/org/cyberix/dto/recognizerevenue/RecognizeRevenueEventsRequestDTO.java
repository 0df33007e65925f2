/*
 * Wraps a batch of revenue event requests in one list.
 */
package org.cyberix.dto.recognizerevenue;

import java.util.List;

import lombok.Data;

@Data
public class RecognizeRevenueEventsRequestDTO {

    private List<RecognizeRevenueEventRequestDTO> events;
}
