package org.cyberix.api;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.dto.ActionStatus;
import org.cyberix.dto.terminal.action.TerminalActionResponseDTO;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningResponseDTO;
import org.cyberix.service.history.DecoHistoryService;
import org.cyberix.type.terminal.action.impl.Creation;

/**
 * Writes the history of a terminal action on a billing account: one row per subscription, with
 * the counts of terminals processed and rejected and the action's type.
 */
@Stateless
public class HistoryApi extends BaseApi {

    @Inject
    private DecoHistoryService decoHistoryService;

    public void create(List<TerminalActionResponseDTO> terminalActionResponseDTOList, String billingAccountCode, Creation action) {
        // Each response becomes one entry that holds only its subscription code and a single
        // status and message. Of the action, only its type is recorded.
        decoHistoryService.create(terminalActionResponseDTOList.stream()
                .map(response -> new TerminalDecommissioningResponseDTO().setSubscriptionCode(response.getSubscriptionCode())
                        .setMessageList(Collections.singletonList(new ActionStatus(response.getStatus(), response.getMessage()))))
                .collect(Collectors.toList()), billingAccountCode, action.getType());
    }
}
