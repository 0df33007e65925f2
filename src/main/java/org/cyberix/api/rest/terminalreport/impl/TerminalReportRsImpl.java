/*
 * Exposes the terminal report operations as REST endpoints, each delegating to TerminalReportApi
 * or DecSwapLostAPI and reporting the outcome in an ActionStatus. Calls pass through
 * WsRestApiInterceptor. Any exception from the delegate inside the try blocks goes to
 * processException, which fills in the status instead of letting the exception propagate. The
 * report endpoints differ only in the self-declaration flag they pass: false for plain and tracker
 * reports, true for self reports, and a product-derived value for V2.
 */
package org.cyberix.api.rest.terminalreport.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.cyberix.api.DecSwapLostAPI;
import org.cyberix.api.TerminalReportApi;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.api.rest.terminalreport.TerminalReportRs;
import org.cyberix.api.validator.DecSwapLostValidator;
import org.cyberix.dto.ResponseDTO;
import org.cyberix.dto.terminal.ProductEnum;
import org.cyberix.dto.terminal.action.TerminalActionRequestDTO;
import org.cyberix.dto.terminal.action.declostswap.TerminalDecLostSwapRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;

@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class TerminalReportRsImpl extends BaseRs implements TerminalReportRs {

    @Inject
    private TerminalReportApi terminalReportApi;

    @Inject
    private DecSwapLostAPI decSwapLostAPI;

    @Override
    public ActionStatus integrateSLMReport(ReportRequestDTO postData) {

        ActionStatus actionStatus = new ActionStatus();
        try {
            terminalReportApi.integrateSLMReport(postData, false);
            actionStatus.setMessage("File received by Android Billing plateform");
        } catch (Exception e) {
            processException(e, actionStatus);
        }

        return actionStatus;
    }

    @Override
    public ActionStatus integrateSLMReportWithTracker(String trackerName, ReportRequestDTO postData) {

        ActionStatus actionStatus = new ActionStatus();
        try {
            terminalReportApi.integrateSLMReportWithTrackerName(trackerName, postData);
            actionStatus.setMessage("File received by Android Billing plateform");
        } catch (Exception e) {
            processException(e, actionStatus);
        }

        return actionStatus;
    }

    // Serial numbers are normalized by clearTerminals before the try block, so a failure there is
    // not captured in the status. The status is attached in every case, while content stays unset
    // when the API call throws.
    @Override
    public ResponseDTO addTerminals(TerminalActionRequestDTO terminalCreationRequestDTO) {
        terminalCreationRequestDTO =clearTerminals(terminalCreationRequestDTO);
        ActionStatus status = new ActionStatus();
        ResponseDTO result = new ResponseDTO();
        try {
            result.setContent(terminalReportApi.addTerminals(terminalCreationRequestDTO));

        } catch (Exception e) {
            processException(e, status);
        }
        result.setActionStatus(status);
        return result;
    }

    @Override
    public ActionStatus integrateSelfReport(ReportRequestDTO postData) {

        ActionStatus actionStatus = new ActionStatus();
        try {
            terminalReportApi.integrateSLMReport(postData, true);
            actionStatus.setMessage("File received by Android Billing plateform");
        } catch (Exception e) {
            processException(e, actionStatus);
        }

        return actionStatus;
    }

    @Override
    public ActionStatus integrateSelfReportV2(String product,ReportRequestDTO_V2 postData) {
        ActionStatus actionStatus = new ActionStatus();
        try {
            // ProductEnum.getValue turns the product argument into the self-declaration flag, so
            // the product decides whether the report is stored as a self declaration.
            terminalReportApi.integrateSLMReportV2(postData,ProductEnum.getValue(product));
            actionStatus.setMessage("File received by Android Billing plateform");
        } catch (Exception e) {
            processException(e, actionStatus);
        }
        return actionStatus;
    }
    // Removes every space from each serial number and keys the map by the cleaned value, so "AB
    // 12" and "AB12" collapse into one entry. The replacement list follows HashMap iteration
    // order, not the input order. A null list is left unchanged and is later rejected by the API.
    private TerminalActionRequestDTO clearTerminals(TerminalActionRequestDTO terminalActionRequestDTO) {
        Map<String, String> result = new HashMap<>();
        if(terminalActionRequestDTO.getTerminalSerialNumberList()!=null) {
            for (int i = 0; i < terminalActionRequestDTO.getTerminalSerialNumberList().size(); i++) {
                // Elements are read by index through toArray and must be Strings, or the cast
                // throws.
                String cleanedSerialNumber = ((String) terminalActionRequestDTO.getTerminalSerialNumberList().toArray()[i]).replace(" ","");
                String serialNumber = (String)terminalActionRequestDTO.getTerminalSerialNumberList().toArray()[i];
                result.put(cleanedSerialNumber, serialNumber.replace(" ",""));
            }
            terminalActionRequestDTO.setTerminalSerialNumberList(new ArrayList<>(result.values()));
        }
        return terminalActionRequestDTO;
    }

    @Override
    public ActionStatus actOnTerminals(TerminalDecLostSwapRequestDTO terminals) {
        ActionStatus actionStatus = new ActionStatus();
        try {
            DecSwapLostValidator.validateDecSwapLostCT(terminals);
            decSwapLostAPI.actPrelude(terminals);
            actionStatus.setMessage("OK");
        } catch (Exception e) {
            processException(e, actionStatus);
        }
        return actionStatus;
    }
}
