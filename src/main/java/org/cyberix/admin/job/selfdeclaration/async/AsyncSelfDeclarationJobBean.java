/*
 * Runs one batch of terminals in order, calling the unit self-declaration bean for each and
 * counting successes and failures per subscription code in the caller's maps. A failing terminal
 * is logged, added to the shared error history and counted as KO, and the loop moves on to the
 * next one. The returned future always holds "OK", so callers learn of failures only through the
 * maps and the error history.
 */
package org.cyberix.admin.job.selfdeclaration.async;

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
public class AsyncSelfDeclarationJobBean {

	@Inject
	private UnitSelfDeclarationJobBean unitSelfDeclarationJobBean;

	@JpaAmpNewTx
	public Future<String> launchAndForget(List<TerminalDTO> terminalDTOS, JobExecutionResultImpl jobExecutionResult, StringBuilder errorHistory,
			Map<String, Integer> subscriptionKoMap, Map<String, Integer> subscriptionOkMap, String month, String giDate) {
		for (TerminalDTO terminalDTO : terminalDTOS) {
			try {
				unitSelfDeclarationJobBean.execute(terminalDTO, month, giDate);
				// merge with Integer::sum stores 1 for a new subscription code and adds 1 for each
				// further terminal with that code, so three terminals on one subscription give 3.
				subscriptionOkMap.merge(terminalDTO.getSubscriptionCode(), 1, Integer::sum);
			} catch (Exception e) {
				Log.error(e.getMessage());
				String message = String.format("* subscription %s creation in error.", terminalDTO.getSubscriptionCode());
				errorHistory.append("\n").append(message);
				subscriptionKoMap.merge(terminalDTO.getSubscriptionCode(), 1, Integer::sum);
			}
		}

		return new AsyncResult<>("OK");
	}
}
