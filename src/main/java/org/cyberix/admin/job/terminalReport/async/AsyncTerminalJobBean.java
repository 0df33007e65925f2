/*
 * Runs UnitTerminalJobBean.execute for each terminal DTO in turn, so one failing terminal does not
 * stop the rest of the batch. Results go into the caller's objects: per-subscription success and
 * failure counts in the two maps, and failure messages in the shared error history. The returned
 * future is already complete and carries only "OK".
 */
package org.cyberix.admin.job.terminalReport.async;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobExecutionResultImpl;

@Stateless
public class AsyncTerminalJobBean {

    @Inject
    private UnitTerminalJobBean unitTerminalJobBean;

    @JpaAmpNewTx
    public Future<String> launchAndForget(List<TerminalDTO> terminalDTOS, JobExecutionResultImpl result,
    									  StringBuilder errorHistory, Map<String, Integer> subscriptionKoMap, 
    									  Map<String, Integer> subscriptionOkMap, String month, String giDate) {
        for (TerminalDTO terminalDTO : terminalDTOS) {
            try {
                unitTerminalJobBean.execute(terminalDTO, month, result, errorHistory, giDate);
                // merge with Integer::sum counts terminals per subscription code: the first
                // success stores 1, and a second success for the same code makes it 2.
                subscriptionOkMap.merge(terminalDTO.getSubscriptionCode(), 1, Integer::sum);
            } catch (Exception e) {
                Log.error(e.getMessage());
                errorHistory.append("\n*").append(e.getMessage());
                // A failed terminal is counted under its subscription code in the failure map
                // instead of the success map.
                subscriptionKoMap.merge(terminalDTO.getSubscriptionCode(), 1, Integer::sum);
            }
        }
        return new AsyncResult<String>("OK");
    }
}
