package org.cyberix.admin.job.recognizerevenue;

import java.util.Iterator;
import java.util.Optional;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;

/**
 * The Class RecognizeRevenueJobBean.
 *
 */
@Stateless
public class RecognizeRevenueJobBean extends IteratorBasedJobBean<Long> {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -1117556720357725854L;

    /** The number of run. */
    private Long nbRuns;


    /** The recognize revenue service. */
    @Inject
    private RecognizeRevenueService recognizeRevenueService;

    /**
     * Execute.
     *
     * @param jobExecutionResult the job execution result
     * @param jobInstance the job instance
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess, this::processRecognizeRevenue,
                null, null, null);
    }

    /**
     * Inits the job and get data to process.
     *
     * @param jobExecutionResult the job execution result
     * @return the optional
     */
    private Optional<Iterator<Long>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {

        // nbRuns falls back to 1 when neither a job parameter nor the custom field supplies it.
        // The value -1 means one run per available processor, e.g. 8 on an eight-core host.
        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        if (nbRuns == -1) {
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }

        // The invoice id list is wrapped in a SynchronizedIterator so that concurrent runs share
        // one source of items.
        return recognizeRevenueService.initJobAndGetDataToProcess();
    }

    /**
     * Process recognize revenue.
     *
     * @param invoiceId the invoice id
     * @param jobExecutionResult the job execution result
     */
    private void processRecognizeRevenue(Long invoiceId, JobExecutionResultImpl jobExecutionResult) {

        try {
            // A null id is skipped without a report line.
            if (invoiceId != null) {
                recognizeRevenueService.processRecognizeRevenue(invoiceId);
                jobExecutionResult.addReport(" invoiceId " + invoiceId + " processed. ");
            }

        } catch (Exception e) {
            Log.error(e.getMessage());
            Log.error(e.getStackTrace());
            jobExecutionResult.addReport(" invoiceId " + invoiceId + " in error. ");
            // After the report line the failure is rethrown, so the error leaves this item's
            // processing and is not swallowed here.
            throw new IngenicoBusinessException(e.getMessage());
        }

    }


    /**
     * Checks if is process item in new tx.
     *
     * @return true, if is process item in new tx
     */
    @Override
    protected boolean isProcessItemInNewTx() {
        // true asks the base class to process each invoice id in a new transaction.
        return true;
    }


}
