/*
 * Applies one terminal change per call: it looks the terminal up by serial number, then delegates
 * a decommission or loss to DecommissioningService, or a swap to TerminalService. Each method asks
 * for a new transaction, so one serial's work commits or rolls back apart from the rest of the
 * caller's loop. A success is counted only after the service call returns. An exception propagates
 * to the caller without touching the counter.
 */
package org.cyberix.admin.job.gemsdailyreport.async;

import java.math.BigDecimal;
import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.decommissioning.DecommissioningService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class UnitGemsDailyReportJobBean {

    @Inject
    private DecommissioningService decommissioningService;
    @Inject
    private TerminalService terminalService;

    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void decomission(String serialNumber, JobExecutionResultImpl result, Date endDate) throws IngenicoBusinessException {
            Terminal terminal = terminalService.findTerminalBySerialNumber(serialNumber);
            decommissioningService.decommissionTerminal(terminal, endDate, serialNumber);
            // Lowers each service instance on the terminal's subscription by one (for example 3
            // becomes 2), inside the same transaction as the decommission.
            terminal.getSubscription().getServiceInstances().forEach(serviceInstance -> serviceInstance.setQuantity(serviceInstance.getQuantity().subtract(BigDecimal.ONE)));
            result.addNbItemsCorrectlyProcessed(1L);
    }

    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void lost(String serialNumber, JobExecutionResultImpl result, Date endDate) throws IngenicoBusinessException {
            Terminal terminal = terminalService.findTerminalBySerialNumber(serialNumber);
            decommissioningService.lostTerminal(terminal, endDate, serialNumber);
            result.addNbItemsCorrectlyProcessed(1L);
    }

    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void swap(String oldSN, String newSN, JobExecutionResultImpl result, Date eventDate) throws IngenicoBusinessException {
            // The lookup uses the old serial. The new serial only reaches swapTerminal.
            Terminal terminal = terminalService.findTerminalBySerialNumber(oldSN);
            terminalService.swapTerminal(terminal, oldSN, newSN, eventDate);
            result.addNbItemsCorrectlyProcessed(1L);
    }
}
