/*
 * Turns a batch of revenue-recognition event requests into one response per event, each marked
 * SUCCESS or FAIL. For each request, processEvents validates it and checks cancelOrder events
 * against the service. It then asks the service to create the event. A created entity is mapped
 * back through the entity overload of getRecognizeRevenueEventResponseDTO. A null result or a
 * business exception is answered by echoing the request through the request overload. findById is
 * a guarded lookup on the same injected service.
 */
package org.cyberix.api;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.validator.RecognizeRevenueEventValidator;
import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventRequestDTO;
import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventResponseDTO;
import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventsRequestDTO;
import org.cyberix.exception.IngenicoBusinessApiException;
import org.cyberix.model.RecognizeRevenueEvent;
import org.cyberix.service.recognizerevenue.RecognizeRevenueEventService;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class RecognizeRevenueEventAPI extends BaseApi {

    @Inject
    private RecognizeRevenueEventService recognizeRevenueEventService;

    /**
     * The whole batch runs in its own new container transaction, with any transaction of the
     * caller suspended while it runs.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<RecognizeRevenueEventResponseDTO> processEvents(RecognizeRevenueEventsRequestDTO recognizeRevenueEventsRequestDTO) throws IngenicoBusinessApiException {
        // Responses keep the order of the incoming events, and a null batch yields an empty list
        // rather than an error.
        List<RecognizeRevenueEventResponseDTO> responseList = new ArrayList<>();
        if (recognizeRevenueEventsRequestDTO != null) {
            for (RecognizeRevenueEventRequestDTO recognizeRevenueEventRequestDTO : recognizeRevenueEventsRequestDTO.getEvents()) {
                // Catching per event keeps one bad request from stopping the rest: a validation or
                // service failure becomes a FAIL entry carrying the exception message, and the
                // loop moves on to the next event.
                try {
                    RecognizeRevenueEventValidator.validateRequestDTO(recognizeRevenueEventRequestDTO);
                    // Only events named exactly "cancelOrder" (case-sensitive) get this extra
                    // check; if it throws a business exception, create is skipped for this event
                    // and it is reported as FAIL.
                    if (!StringUtils.isBlank(recognizeRevenueEventRequestDTO.getEvent()) && recognizeRevenueEventRequestDTO.getEvent().equals("cancelOrder")) {
                        recognizeRevenueEventService.checkValidCancelOrder(recognizeRevenueEventRequestDTO.getEventKey(), recognizeRevenueEventRequestDTO.getBillTo());
                    }
                    RecognizeRevenueEvent recognizeRevenueEvent = recognizeRevenueEventService.create(recognizeRevenueEventRequestDTO);
                    if (recognizeRevenueEvent != null) {
                        responseList.add(getRecognizeRevenueEventResponseDTO(recognizeRevenueEvent, ActionStatusEnum.SUCCESS));
                    } else {
                        // When the service returns no entity there is no exception message to
                        // report, so the entry is rebuilt from the request with FAIL status and no
                        // message list.
                        RecognizeRevenueEventResponseDTO recognizeRevenueEventResponseDTO = getRecognizeRevenueEventResponseDTO(recognizeRevenueEventRequestDTO);
                        recognizeRevenueEventResponseDTO.setStatus(ActionStatusEnum.FAIL);
                        responseList.add(recognizeRevenueEventResponseDTO);
                    }
                } catch (IngenicoBusinessApiException e) {
                    RecognizeRevenueEventResponseDTO recognizeRevenueEventResponseDTO = getRecognizeRevenueEventResponseDTO(recognizeRevenueEventRequestDTO);
                    recognizeRevenueEventResponseDTO.setStatus(ActionStatusEnum.FAIL);
                    recognizeRevenueEventResponseDTO.setMessageList(List.of(e.getMessage()));
                    responseList.add(recognizeRevenueEventResponseDTO);
                }

            }
        }
        return responseList;
    }

    /**
     * A null id is rejected here with an invalid-parameter error instead of being passed on to the
     * service.
     */
    public RecognizeRevenueEvent findById(Long id) throws IngenicoBusinessApiException {
        if (id == null) {
            throw new IngenicoBusinessApiException(CyberixApiErrorCodeEnum.INVALID_PARAMETER, " id parameter is mandatory");
        }
        return recognizeRevenueEventService.findById(id);
    }

    /**
     * Maps a stored entity into a response with the given status. The sales org is reduced to its
     * code, or null when unset, and the event date is formatted with the shared date-time pattern.
     * The per-line amounts are left null, so only the single stored amount is returned.
     */
    public static RecognizeRevenueEventResponseDTO getRecognizeRevenueEventResponseDTO(RecognizeRevenueEvent recognizeRevenueEvent, ActionStatusEnum actionStatusEnum) throws IngenicoBusinessApiException {
        if (recognizeRevenueEvent == null) {
            throw new IngenicoBusinessApiException(CyberixApiErrorCodeEnum.INVALID_PARAMETER, " recognizeRevenueEvent parameter is mandatory");
        }
        RecognizeRevenueEventResponseDTO recognizeRevenueEventResponseDTO = new RecognizeRevenueEventResponseDTO();
        recognizeRevenueEventResponseDTO.setId(recognizeRevenueEvent.getId());
        recognizeRevenueEventResponseDTO.setEvent(recognizeRevenueEvent.getEvent());
        recognizeRevenueEventResponseDTO.setEventKey(recognizeRevenueEvent.getEventKey());
        recognizeRevenueEventResponseDTO.setSalesOrg(recognizeRevenueEvent.getSalesOrg() != null ? recognizeRevenueEvent.getSalesOrg().getCode() : null);
        recognizeRevenueEventResponseDTO.setPayer(recognizeRevenueEvent.getPayer());
        recognizeRevenueEventResponseDTO.setBillTo(recognizeRevenueEvent.getBillTo());
        recognizeRevenueEventResponseDTO.setSoldTo(recognizeRevenueEvent.getSoldTo());
        recognizeRevenueEventResponseDTO.setEventDate(DateUtils.formatDateWithPattern(recognizeRevenueEvent.getEventDate(), DateUtils.DATE_TIME_PATTERN));
        recognizeRevenueEventResponseDTO.setAmounts(null);
        recognizeRevenueEventResponseDTO.setAmount(recognizeRevenueEvent.getAmount());
        // Duration and offer type are passed through String.valueOf to fit the response's string
        // fields.
        recognizeRevenueEventResponseDTO.setDuration(String.valueOf(recognizeRevenueEvent.getDuration()));
        recognizeRevenueEventResponseDTO.setOfferType(String.valueOf(recognizeRevenueEvent.getOfferType()));
        recognizeRevenueEventResponseDTO.setStatus(actionStatusEnum);

        return recognizeRevenueEventResponseDTO;
    }

    /**
     * Builds a response from the request alone, for events that were not stored, so the id stays
     * null. The amount lines are echoed, and the total is computed from those same lines by the
     * service's calculateAmountFromAmounts. Status and messages are left null for the caller to
     * fill in, as processEvents does.
     */
    public static RecognizeRevenueEventResponseDTO getRecognizeRevenueEventResponseDTO(RecognizeRevenueEventRequestDTO recognizeRevenueEventRequestDTO) throws IngenicoBusinessApiException {
        if (recognizeRevenueEventRequestDTO == null) {
            throw new IngenicoBusinessApiException(CyberixApiErrorCodeEnum.INVALID_PARAMETER, " recognizeRevenueEventRequestDTO parameter is mandatory");
        }
        RecognizeRevenueEventResponseDTO recognizeRevenueEventResponseDTO = new RecognizeRevenueEventResponseDTO();
        recognizeRevenueEventResponseDTO.setId(null);
        recognizeRevenueEventResponseDTO.setEvent(recognizeRevenueEventRequestDTO.getEvent());
        recognizeRevenueEventResponseDTO.setEventKey(recognizeRevenueEventRequestDTO.getEventKey());
        recognizeRevenueEventResponseDTO.setSalesOrg(recognizeRevenueEventRequestDTO.getSalesOrg());
        recognizeRevenueEventResponseDTO.setPayer(recognizeRevenueEventRequestDTO.getPayer());
        recognizeRevenueEventResponseDTO.setBillTo(recognizeRevenueEventRequestDTO.getBillTo());
        recognizeRevenueEventResponseDTO.setSoldTo(recognizeRevenueEventRequestDTO.getSoldTo());
        recognizeRevenueEventResponseDTO.setEventDate(recognizeRevenueEventRequestDTO.getEventDate());
        recognizeRevenueEventResponseDTO.setAmounts(recognizeRevenueEventRequestDTO.getAmounts());
        recognizeRevenueEventResponseDTO.setAmount(RecognizeRevenueEventService.calculateAmountFromAmounts(recognizeRevenueEventRequestDTO.getAmounts()));
        recognizeRevenueEventResponseDTO.setDuration(recognizeRevenueEventRequestDTO.getDuration());
        recognizeRevenueEventResponseDTO.setOfferType(String.valueOf(recognizeRevenueEventRequestDTO.getOfferType()));
        recognizeRevenueEventResponseDTO.setStatus(null);
        recognizeRevenueEventResponseDTO.setMessageList(null);

        return recognizeRevenueEventResponseDTO;
    }

}
