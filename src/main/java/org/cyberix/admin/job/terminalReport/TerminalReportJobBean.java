/*
 * Job bean that takes pending report records from the terminal service and, for each one, turns
 * the referenced file into a report request, checks it for consistency and splits the resulting
 * terminals into batches for the asynchronous bean. It then updates service quantities, waits for
 * the batches and writes the file status. The base iterator job first calls
 * initJobAndGetDataToProcess, which sets nbRuns, and then calls createOrUpdateTerminalsForCustomer
 * once per record, which reads nbRuns. Each record gets a fresh completed list, error history and
 * OK/KO maps, which are shared with the service and with every batch.
 */
package org.cyberix.admin.job.terminalReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.admin.job.terminalReport.async.AsyncTerminalJobBean;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class TerminalReportJobBean extends IteratorBasedJobBean<CustomTableRecordDto> {

    private static final long serialVersionUID = -1117556720357725851L;

    @Inject
    private AsyncTerminalJobBean asyncTerminalJobBean;

    /**
     * Set in initJobAndGetDataToProcess before any record is processed; it is unboxed when the
     * sublists are built, so it must not be null by then.
     */
    private Long nbRuns;

    @Inject
    private TerminalService terminalService;

    /**
     * With NEVER, the container rejects a call made inside a caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess, this::createOrUpdateTerminalsForCustomer, null, null, null);
    }

    private Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {

        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);

        // A value of -1 means one batch per available processor: on an 8-processor host, nbRuns
        // becomes 8.
        if (nbRuns == -1)
            nbRuns = (long) Runtime.getRuntime().availableProcessors();

        // The false flag here matches the false passed to checkDataCoherence below.
        return terminalService.initJobAndGetDataToProcess(false);
    }

    private void createOrUpdateTerminalsForCustomer(CustomTableRecordDto customEntityInstance, JobExecutionResultImpl jobExecutionResult) {

        List<Boolean> completed = new ArrayList<>();
        StringBuilder errorHistory = new StringBuilder();
        Map<String, Integer> subscriptionKoMap = new HashMap<>();
        Map<String, Integer> subscriptionOkMap = new HashMap<>();

        ReportRequestDTO reportRequestDTO = null;
        // A missing value becomes the text "null" rather than a null reference, so the path lookup
        // and the messages always receive a string.
        String billingAccountCode = Objects.toString(customEntityInstance.getValues().get("billing_account_code"), "null");
        String filenameLower = Objects.toString(customEntityInstance.getValues().get("filename"), "null");

        try {
            reportRequestDTO = terminalService.generateJson(terminalService.getPathForSLMFile(filenameLower, billingAccountCode));
        } catch (Exception e) {
            // Adds a false entry so the status update sees the failure, then rethrows as a
            // business exception; the second try block never runs for this record.
            completed.add(false);
            Log.error(e.getMessage());
            String message = String.format("error to generate json from file %s %s", filenameLower, billingAccountCode);
            jobExecutionResult.addReport(message);
            terminalService.updateSlmFileStatus(completed, customEntityInstance, message + "\n" + errorHistory, subscriptionKoMap, subscriptionOkMap);
            throw new IngenicoBusinessException(message);
        }

        try {
            List<TerminalDTO> terminalDTOList = terminalService.checkDataCoherence(reportRequestDTO, false, completed, jobExecutionResult, errorHistory, subscriptionKoMap);

            // checkDataCoherence signals success by adding true to completed; if no entry is true,
            // the file counts as failed and the catch below handles it.
            if (!completed.contains(true)) {
                throw new IngenicoBusinessException("Error while checking consistency of data");
            }

            List<Future<String>> futures = new ArrayList<>();
            SubListCreator<TerminalDTO> subListCreator = new SubListCreator<>(terminalDTOList, nbRuns.intValue());

            // Each work set goes to the async bean; every batch shares the same error history and
            // maps.
            while (subListCreator.isHasNext()) {
                futures.add(asyncTerminalJobBean.launchAndForget(subListCreator.getNextWorkSet(), jobExecutionResult, errorHistory, subscriptionKoMap, subscriptionOkMap, reportRequestDTO.getMonth(), reportRequestDTO.getGidate()));
            }

            // Service quantities are updated while the batches may still be running; the wait only
            // happens on the next step.
            terminalService.updateServiceQuantity(terminalDTOList, jobExecutionResult);

            // Blocks until every future is done, so the maps and error history are final before
            // the report and the status are written.
            JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, this.getClass().getName());
            String messageReport = String.format("Processing file [%s] subscriptions: [%s]", filenameLower == null ? "" : filenameLower, TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap));
            jobExecutionResult.addReport(messageReport);

            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap, subscriptionOkMap);

        } catch (Exception e) {
            // Any failure in the consistency check, batching, waiting or status update ends up
            // here. It reports the counts gathered so far, appends the message to the history,
            // writes the failed status and rethrows.
            completed.add(false);
            Log.error(e.getMessage());
            Log.error(e.getStackTrace());
            String messageReport = String.format("Error Processing file [%s] subscriptions: [%s]", filenameLower == null ? "" : filenameLower, TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap));
            jobExecutionResult.addReport(messageReport);
            errorHistory.append("\n").append(e.getMessage());
            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap, subscriptionOkMap);
            throw new IngenicoBusinessException(e.getMessage());
        }
    }

    protected boolean isProcessItemInNewTx() {
        return true;
    }
}
