/*
 * Processes GEMS daily report records one at a time through the iterator-based job base. For each
 * record, it builds a request from the referenced file and validates it. It then sends its
 * decommission, lost and swap entries to the async bean in work sets and waits for all of them.
 * Finally it writes the status back to the record. nbRuns is set in the init step and read in the
 * per-record step, so the init step must run first. The async tasks append their messages to one
 * synchronized list, and that list becomes the record's status text.
 */
package org.cyberix.admin.job.gemsdailyreport;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.admin.job.gemsdailyreport.async.AsyncGemsDailyReportJobBean;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.validator.DecSwapLostValidator;
import org.cyberix.dto.terminal.action.declostswap.TerminalDecLostSwapRequestDTO;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class GemsDailyReportJobBean extends IteratorBasedJobBean<CustomTableRecordDto> {

    /**
     * nbRuns
     */
    private Long nbRuns;

    private static final long serialVersionUID = -1117556720357725851L;


    @Inject
    private TerminalService terminalService;

    @Inject
    private SubscriptionServiceIngenico subscriptionServiceIngenico;

    @Inject
    private SubscriptionService subscriptionService;

    @Inject
    private AsyncGemsDailyReportJobBean asyncGemsDailyReportJobBean;


    /**
     * @param jobExecutionResult jobExecutionResult
     * @param jobInstance        jobInstance
     */
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        // Only the init step and the per-record step are given. The other three hooks of the base
        // execute are passed as null.
        super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess,
                this::updateTerminalsForCustomer,
                null,
                null,
                null
        );
    }

    /**
     * @param jobExecutionResult jobExecutionResult
     * @return {@code Optional<Iterator<CustomTableRecordDto>>}
     */
    private Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {
        // When no value is set, the run count defaults to 1L.
        nbRuns = (Long) getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        // The value -1 means one worker per available processor. For example, 8 processors give
        // nbRuns = 8.
        if (nbRuns == -1) {
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }
        return terminalService.initGemsDailyReportJobsAndGetDataToProcess();
    }


    /**
     * @param customEntityInstance une ligne
     * @param jobExecutionResult   le résultat comptant le nombre de lignes traitées
     */
    private void updateTerminalsForCustomer(CustomTableRecordDto customEntityInstance, JobExecutionResultImpl jobExecutionResult) {
        // Gathers messages from every async task and, on failure, the exception message. They are
        // joined into the record's status text. The tasks add to it at the same time.
        List<String> reportMessages = Collections.synchronizedList(new ArrayList<String>());
        // An exception from any step below is caught, and the record is then marked REJECTED
        // instead of ending the job.
        try {
            log.debug("processing GEMSReportFile {}", customEntityInstance.getId());
            SimpleDateFormat df = new SimpleDateFormat(DateUtils.DATE_PATTERN);
            // The event_date value is cast to Timestamp. A missing value makes the next line
            // throw, and the catch block handles it.
            Timestamp timestamp = (Timestamp) customEntityInstance.getValues().get("event_date");
            Date eventDate = Date.from(timestamp.toInstant());
            // The formatted date and the filename together give the path of the GEMS file that is
            // read into the request.
            String eventDateStr = df.format(eventDate);
            TerminalDecLostSwapRequestDTO terminalDecLostSwapRequestDTO = terminalService.generateGEMSDailyReportJson(
                    terminalService.getPathForGEMSFile(customEntityInstance.getValues().get("filename").toString(), eventDateStr));
            // Validation runs before any async task is started. If it throws, nothing is submitted
            // and the record is rejected.
            DecSwapLostValidator.validateDecSwapLostCF(terminalDecLostSwapRequestDTO,eventDate, subscriptionServiceIngenico, subscriptionService,terminalService);
            List<Future<String>> futures = new ArrayList<Future<String>>();
            // Each list is cut into work sets using nbRuns. Each work set becomes one async call,
            // and every resulting Future goes into the single futures list.
            SubListCreator decoListCreator = new SubListCreator(terminalDecLostSwapRequestDTO.getDecomission(), nbRuns.intValue());
            SubListCreator lostListCreator = new SubListCreator(terminalDecLostSwapRequestDTO.getLost(), nbRuns.intValue());
            SubListCreator swapListCreator = new SubListCreator(terminalDecLostSwapRequestDTO.getSwap(), nbRuns.intValue());
            // Decommission sets are submitted first, then lost, then swap. All three kinds can run
            // at the same time.
            while (decoListCreator.isHasNext()) {
                futures.add(asyncGemsDailyReportJobBean.decomission(decoListCreator.getNextWorkSet(), jobExecutionResult, reportMessages,eventDate));
            }
            while (lostListCreator.isHasNext()) {
                futures.add(asyncGemsDailyReportJobBean.lost(lostListCreator.getNextWorkSet(), jobExecutionResult, reportMessages,eventDate));
            }
            while (swapListCreator.isHasNext()) {
                futures.add(asyncGemsDailyReportJobBean.swap(swapListCreator.getNextWorkSet(), jobExecutionResult, reportMessages,eventDate));
            }
            // The wait must finish before the status update so that reportMessages holds every
            // task's message.
            JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, this.getClass().getName());
            // The collected messages are joined with " \n " into one status text.
            terminalService.updateGemsFileStatus(customEntityInstance,String.join(" \n ", reportMessages));
            jobExecutionResult.addReport("OK: " + customEntityInstance.getValues().get("filename").toString());
        } catch (Exception e) {
            // These calls go through the static org.jfree.util.Log, not the inherited log.
            Log.error(e.getMessage());
            Log.error(e.getStackTrace());
            jobExecutionResult.addNbItemsProcessedWithError(1);
            jobExecutionResult.addReport("REJECTED: " + customEntityInstance.getValues().get("filename").toString());
            // The exception message is added after any messages the tasks had already added, so
            // the REJECTED status keeps both.
            reportMessages.add(e.getMessage());
            terminalService.updateCustomTableGEMS(customEntityInstance, "REJECTED",String.join(" \n ", reportMessages));
        }
        // This runs after every record, whether it passed or failed, and recomputes the total each
        // time. For example, 10 to process, 1 warning and 2 errors give 10 - 1 - 1 - 2 = 6.
        jobExecutionResult.setNbItemsCorrectlyProcessed(jobExecutionResult.getNbItemsToProcess() - 1
                - jobExecutionResult.getNbItemsProcessedWithWarning() - jobExecutionResult.getNbItemsProcessedWithError());
    }
}
