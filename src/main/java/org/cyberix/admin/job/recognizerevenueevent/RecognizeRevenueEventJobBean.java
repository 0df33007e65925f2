package org.cyberix.admin.job.recognizerevenueevent;

import java.util.Date;
import java.util.Iterator;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.recognizerevenue.RecognizeRevenueEventService;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;
import org.cyberix.service.utils.DateUtils;

/**
 * The Class RecognizeRevenueEventJobBean.
 *
 */
@Stateless
public class RecognizeRevenueEventJobBean extends IteratorBasedJobBean<String> {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -1117556720357725854L;

    /** The number of run. */
    private Long nbRuns;

    /** The period. */
    private Date period;

    /** The process all periods. */
    private boolean processAllPeriods;

    /** The recognize revenue service. */
    @Inject
    private RecognizeRevenueService recognizeRevenueService;

    /** The recognize revenue event service. */
    @Inject
    private RecognizeRevenueEventService recognizeRevenueEventService;

    /**
     * Execute.
     *
     * @param jobExecutionResult the job execution result
     * @param jobInstance the job instance
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess,
                this::processRecognizeRevenueEventsCumulated, null, null, null);
    }

    /**
     * Inits the job and get data to process.
     *
     * @param jobExecutionResult the job execution result
     * @return the optional
     */
    private Optional<Iterator<String>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {

        // nbRuns falls back to 1. The value -1 means one run per available processor.
        nbRuns = (Long) getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        if (nbRuns == -1) {
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }

        // With no configured period, the current date is the period.
        period = (Date) getParamOrCFValue(jobExecutionResult.getJobInstance(), "CF_PERIOD", new Date());
        // The count starts from zero because the item handler subtracts one for each item that
        // ends with a warning.
        jobExecutionResult.setNbItemsCorrectlyProcessed(0);
        // Any period before 2001-01-01 selects every period, e.g. 1900-01-01. A later date
        // restricts the query to that period.
        processAllPeriods = period != null && period.before(DateUtils.stringToDate("2001-01-01", DateUtils.DATE_PATTERN));

        // Each item is one String chain of cumulated events, grouped by bill-to and period.
        return Optional.of(new SynchronizedIterator<String>(
                recognizeRevenueEventService.getCumulatedEventsByBillToAndPeriod(period,processAllPeriods)));
    }

    /**
     * Process recognize revenue events cumulated.
     *
     * @param eventChain the event chain
     * @param jobExecutionResult the job execution result
     */
    private void processRecognizeRevenueEventsCumulated(String eventChain, JobExecutionResultImpl jobExecutionResult) {

        try {
            // A blank chain is thrown only to reach the catch below, where it is counted as an
            // error item.
            if (StringUtils.isBlank(eventChain)) {
                throw new IngenicoBusinessException("eventChain parameter can't be empty");
            }
            log.info("recognizeRevenueEvent : chain {}", eventChain);


            RecognizeRevenue recognizeRevenue = recognizeRevenueService.createOrUpdateFromEvent(eventChain);
            /** Update report */
            if (recognizeRevenue == null) {
                // A null result counts as a warning. The -1 takes that item back out of the
                // correctly processed count.
                jobExecutionResult.addNbItemsProcessedWithWarning(1);
                jobExecutionResult.addNbItemsCorrectlyProcessed(-1);

            }

        } catch (Exception e) {
            Log.error(e.getMessage());
            // Unlike the invoice revenue job, nothing is rethrown. The error is counted and
            // reported, taken back out of the correctly processed count, and processing continues
            // with the next chain.
            jobExecutionResult.addNbItemsProcessedWithError(1);
            jobExecutionResult.addNbItemsCorrectlyProcessed(-1);
            jobExecutionResult.addReport(e.getMessage());
        }

    }

    /**
     * Checks if is process item in new tx.
     *
     * @return true, if is process item in new tx
     */
    @Override
    protected boolean isProcessItemInNewTx() {
        return true;
    }

}
