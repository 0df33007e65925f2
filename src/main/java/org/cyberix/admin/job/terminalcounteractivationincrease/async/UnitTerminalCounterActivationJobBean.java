/*
 * Increments one terminal's activation counter and stamps its last active period with the given
 * month, recording success or failure on the caller's job result. Each call handles a single
 * terminal id in its own transaction.
 */
package org.cyberix.admin.job.terminalcounteractivationincrease.async;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.terminal.TerminalService;

/**
* Job class to increment Terminal counter activation and update their last active period
*/
@Stateless
public class UnitTerminalCounterActivationJobBean{

	@Inject
    private TerminalService terminalService;
	
	/**
	 * REQUIRES_NEW suspends any caller transaction, so this terminal's update is committed apart
	 * from the caller's work.
	 */
	@JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(Long terminalId, Date month, JobExecutionResultImpl result) {
		// The lookup sits outside the try, so an exception here reaches the caller uncounted.
		Terminal terminal = terminalService.findById(terminalId);
		
		try {
			// Each call adds one, e.g. 4 becomes 5; two calls for the same month count twice.
			terminal.setCounterActivation(terminal.getCounterActivation() + 1);
			terminal.setLastActivePeriod(month);
			terminalService.update(terminal);
			result.addNbItemsCorrectlyProcessed(1L);
		} catch (Exception e) {
			Log.error(e.getMessage());
			// Failures are counted and reported rather than rethrown; the report joins the five
			// serial parts with no separator.
			result.addNbItemsProcessedWithError(1L);
			result.addReport("Error when incrementing terminal " +
					terminal.getSerialNumber1() +
					terminal.getSerialNumber2() + 
					terminal.getSerialNumber3() +
					terminal.getSerialNumber4() +
					terminal.getSerialNumber5() +" activation counter");
		}
    }
}
