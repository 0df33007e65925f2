package org.cyberix.admin.job;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;

/**
 * Stands in for the platform: a job bean that processes the items its init function returns, one
 * after another on the caller's thread. An item counts as processed unless it throws: then it
 * counts one error with its message in the report, and the run goes on.
 */
public abstract class IteratorBasedJobBean<T> extends BaseJobBean {

    private static final long serialVersionUID = 1L;

    protected void execute(JobExecutionResultImpl result, JobInstance jobInstance,
            Function<JobExecutionResultImpl, Optional<Iterator<T>>> initFunction,
            BiConsumer<T, JobExecutionResultImpl> processItemFunction, Predicate<JobInstance> hasMoreFunction,
            Consumer<JobExecutionResultImpl> finalizeInitFunction, Consumer<JobExecutionResultImpl> finalizeFunction) {
        result.setJobInstance(jobInstance);
        Optional<Iterator<T>> iterator = initFunction.apply(result);
        if (finalizeInitFunction != null) {
            finalizeInitFunction.accept(result);
        }
        List<T> items = new ArrayList<>();
        iterator.ifPresent(it -> it.forEachRemaining(items::add));
        result.setNbItemsToProcess(items.size());
        for (T item : items) {
            try {
                processItemFunction.accept(item, result);
                result.addNbItemsCorrectlyProcessed(1);
            } catch (Exception e) {
                log.info("Failed to process item {}", item, e);
                result.addNbItemsProcessedWithError(1);
                result.addReport(e.getMessage());
            }
        }
        if (finalizeFunction != null) {
            finalizeFunction.accept(result);
        }
    }

    /** Items run in the command's transaction here: the answer changes nothing. */
    protected boolean isProcessItemInNewTx() {
        return false;
    }
}
