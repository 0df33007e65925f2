/*
 * Checks one revenue-recognition event request before it is stored, collecting the name of every
 * missing field and then throwing a single business exception that lists them all.
 */
package org.cyberix.api.validator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventAmountRequestDTO;
import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventRequestDTO;
import org.cyberix.exception.IngenicoBusinessApiException;

public class RecognizeRevenueEventValidator {

    /**
     * Names are gathered instead of failing at the first problem. For example, a request missing
     * salesOrg and billTo yields "<request> : Missing or invalid ( salesOrg, billTo )", where the
     * prefix is the request's own string form.
     */
    public static void validateRequestDTO(RecognizeRevenueEventRequestDTO recognizeRevenueEventRequestDTO) throws IngenicoBusinessApiException {
        List<String> errors = new ArrayList<>();

        if (recognizeRevenueEventRequestDTO == null) {
            errors.add("empty recognizeRevenueEventsRequestDTO");
        } else {
            // eventKey is mandatory only for events named exactly "cancelOrder"; other events may
            // omit it.
            if(!StringUtils.isBlank(recognizeRevenueEventRequestDTO.getEvent()) && recognizeRevenueEventRequestDTO.getEvent().equals("cancelOrder") && StringUtils.isBlank(recognizeRevenueEventRequestDTO.getEventKey())) {
                errors.add("eventKey");
            }
            if(StringUtils.isBlank(recognizeRevenueEventRequestDTO.getSalesOrg())) {
                errors.add("salesOrg");
            }
            if(StringUtils.isBlank(recognizeRevenueEventRequestDTO.getBillTo())) {
                errors.add("billTo");
            }
            if(StringUtils.isBlank(recognizeRevenueEventRequestDTO.getEventDate())) {
                errors.add("eventDate");
            }

            // A null list and an empty list are treated alike, and in both cases the lines are not
            // inspected.
            if(recognizeRevenueEventRequestDTO.getAmounts() == null || recognizeRevenueEventRequestDTO.getAmounts().isEmpty()) {
                errors.add("amounts");
            }else {
                // Each amount line is checked on its own, so a name can repeat: two lines both
                // lacking unitPrice add "unitPrice" twice to the message.
                for(RecognizeRevenueEventAmountRequestDTO recognizeRevenueEventAmountRequestDTO: recognizeRevenueEventRequestDTO.getAmounts()) {
                    if(recognizeRevenueEventAmountRequestDTO.getUnitPrice() == null) {
                        errors.add("unitPrice");
                    }
                    if(recognizeRevenueEventAmountRequestDTO.getQuantity() ==null){
                        errors.add("quantity");
                    }
                }

            }

        }
        if (!errors.isEmpty()) {
            throw new IngenicoBusinessApiException(recognizeRevenueEventRequestDTO + " : Missing or invalid ( " + String.join(", ", errors) + " )");
        }

    }
}
