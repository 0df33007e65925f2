/*
 * Job bean that reads pending report records from the terminal service; the choice of records
 * depends on a self-declaration flag taken from the job parameters. For each record, it builds a
 * report request from the referenced file and checks its consistency. It then hands the terminals
 * to the asynchronous bean in batches, updates service quantities, waits for the batches and
 * writes the file status. The base iterator job calls initJobAndGetDataToProcess first, which sets
 * nbRuns and isSelfDeclaration, and then calls createOrUpdateTerminalsForCustomer once per record,
 * which reads both. Per-record error history, OK/KO maps and the completed list are shared with
 * the service and every batch, and the file status is written on success and on each failure path.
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
import org.cyberix.api.billing.SubscriptionApi;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class TerminalReportJobBeanV2 extends IteratorBasedJobBean<CustomTableRecordDto> {

    private static final long serialVersionUID = -1117556720357725851L;

    @Inject
    private AsyncTerminalJobBean asyncTerminalJobBean;

    /**
     * Set in initJobAndGetDataToProcess; it is unboxed when the sublists are built, so it must be
     * set before any record is processed.
     */
    private Long nbRuns;

    @Inject
    private TerminalService terminalService;

    @Inject
    private SubscriptionApi subscriptionApi;

    /**
     * Read from the "TerminalReportJobV2_isSelfDeclaration" parameter, with false as the default,
     * and forwarded to the service's init, to checkDataCoherenceV2 and to updateServiceQuantityV2.
     */
    private Boolean isSelfDeclaration;


    /**
     * With NEVER, the container rejects a call made inside a caller's transaction.
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess, this::createOrUpdateTerminalsForCustomer, null, null, null);
    }

    private Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {

        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        // A value of -1 means one batch per available processor: on a 4-processor host, nbRuns
        // becomes 4.
        if (nbRuns == -1)
            nbRuns = (long) Runtime.getRuntime().availableProcessors();

        isSelfDeclaration = (Boolean) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "TerminalReportJobV2_isSelfDeclaration", Boolean.FALSE);

        return terminalService.initJobAndGetDataToProcess(isSelfDeclaration);
    }

    private void createOrUpdateTerminalsForCustomer(CustomTableRecordDto customEntityInstance, JobExecutionResultImpl jobExecutionResult) {

        StringBuilder errorHistory = new StringBuilder();
        Map<String, Integer> subscriptionKoMap = new HashMap<>();
        Map<String, Integer> subscriptionOkMap = new HashMap<>();
        List<Boolean> completed = new ArrayList<>();

        ReportRequestDTO_V2 reportRequestDTO = null;
        // A missing value becomes the text "null", so the path lookup and the messages always
        // receive a string.
        String billingAccountCode = Objects.toString(customEntityInstance.getValues().get("billing_account_code"), "null");
        String filenameLower = Objects.toString(customEntityInstance.getValues().get("filename"), "null");

        try {
            reportRequestDTO = terminalService.generateJsonV2(terminalService.getPathForSLMFile(filenameLower, billingAccountCode));
        } catch (Exception e) {
            // Adds a false entry so the status update records the failure, then rethrows as a
            // business exception, which skips the rest of this record.
            completed.add(Boolean.FALSE);
            Log.error(e.getMessage());
            String message = String.format("error to generate json from file %s %s", filenameLower, billingAccountCode);
            jobExecutionResult.addReport(message);
            terminalService.updateSlmFileStatus(completed, customEntityInstance, message + "\n" + errorHistory, subscriptionKoMap, subscriptionOkMap);
            throw new IngenicoBusinessException(message);
        }

        try {
            List<TerminalDTO> terminalDTOList = terminalService.checkDataCoherenceV2(reportRequestDTO, isSelfDeclaration, completed, jobExecutionResult, errorHistory, subscriptionKoMap);

            // checkDataCoherenceV2 marks success by adding TRUE to completed; without one, the
            // record fails through the catch below.
            if (!completed.contains(Boolean.TRUE)) {
                throw new IngenicoBusinessException("Error while checking consistency of data");
            }

            List<Future<String>> futures = new ArrayList<>();
            SubListCreator<TerminalDTO> subListCreator = new SubListCreator<>(terminalDTOList, nbRuns.intValue());

            // The null check guards the month and gidate reads. Each work set becomes one async
            // batch sharing the same maps and error history.
            while (reportRequestDTO != null && subListCreator.isHasNext()) {
                futures.add(asyncTerminalJobBean.launchAndForget(subListCreator.getNextWorkSet(), jobExecutionResult, errorHistory, subscriptionKoMap, subscriptionOkMap, reportRequestDTO.getMonth(), reportRequestDTO.getGidate()));
            }

            // Skipped when the consistency check produced no terminals; the shared error history
            // goes to the service together with the flag.
            if (!terminalDTOList.isEmpty())
                terminalService.updateServiceQuantityV2(isSelfDeclaration, errorHistory, terminalDTOList);

            // Waits for every batch, so the OK/KO counts and the error history are complete before
            // the report line and the status are written.
            JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, this.getClass().getName());
            String messageReport = String.format("Processing file [%s] subscriptions: [%s]", filenameLower == null ? "" : filenameLower, TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap));
            jobExecutionResult.addReport(messageReport);

            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap, subscriptionOkMap);

        } catch (Exception e) {
            // Any failure after the file was read ends up here. It reports the counts gathered so
            // far, appends the message to the history, writes the failed status and rethrows as a
            // business exception.
            completed.add(Boolean.FALSE);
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
