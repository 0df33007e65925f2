/*
 * REST contract under /terminalReport. Every operation is a POST that takes a JSON body and
 * answers in JSON. Report integrations return an ActionStatus, adding terminals returns a
 * ResponseDTO, and the decommission, lost or swap action also returns an ActionStatus.
 */
package org.cyberix.api.rest.terminalreport;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.cyberix.api.dto.ActionStatus;
import org.cyberix.dto.ResponseDTO;
import org.cyberix.dto.terminal.action.TerminalActionRequestDTO;
import org.cyberix.dto.terminal.action.declostswap.TerminalDecLostSwapRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;

/**
 * Terminal reports (SLM and self-declaration) and terminal actions.
 */
@Path("/terminalReport")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface TerminalReportRs {

    @POST
    @Path("/integrateSLMReport")
    ActionStatus integrateSLMReport(ReportRequestDTO postData);

    /**
     * Same path as integrateSLMReport with a trackerName segment appended.
     */
    @POST
    @Path("/integrateSLMReport/{trackerName}")
    ActionStatus integrateSLMReportWithTracker(@PathParam("trackerName") String trackerName, ReportRequestDTO postData);

    /**
     * The only operation whose answer is a ResponseDTO, which carries content alongside the
     * status.
     */
    @POST
    @Path("/addTerminals")
    ResponseDTO addTerminals(TerminalActionRequestDTO terminalCreationRequestDTO);

    @POST
    @Path("/integrateSelfReport")
    ActionStatus integrateSelfReport(ReportRequestDTO postData);

    /**
     * Takes the product from the path and a V2 request body.
     */
    @POST
    @Path("/integrateSelfReport/{product}")
    ActionStatus integrateSelfReportV2(@PathParam("product") String product, ReportRequestDTO_V2 postData);

    /**
     * Takes a decommission, lost or swap request.
     */
    @POST
    @Path("/actOnTerminals")
    ActionStatus actOnTerminals(TerminalDecLostSwapRequestDTO terminals);
}
