package org.cyberix.model.jobs;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the platform: the counters and report lines of a job run. */
public class JobExecutionResultImpl {

    private JobInstance jobInstance;
    private long nbItemsToProcess;
    private long nbItemsCorrectlyProcessed;
    private long nbItemsProcessedWithError;
    private long nbItemsProcessedWithWarning;
    private final List<String> reports = new ArrayList<>();

    public JobInstance getJobInstance() { return jobInstance; }

    public void setJobInstance(JobInstance jobInstance) { this.jobInstance = jobInstance; }

    public synchronized long getNbItemsToProcess() { return nbItemsToProcess; }

    public synchronized void setNbItemsToProcess(long value) { nbItemsToProcess = value; }

    public synchronized long getNbItemsCorrectlyProcessed() { return nbItemsCorrectlyProcessed; }

    public synchronized void setNbItemsCorrectlyProcessed(long value) { nbItemsCorrectlyProcessed = value; }

    public synchronized void addNbItemsCorrectlyProcessed(long value) { nbItemsCorrectlyProcessed += value; }

    public synchronized long getNbItemsProcessedWithError() { return nbItemsProcessedWithError; }

    public synchronized void addNbItemsProcessedWithError(long value) { nbItemsProcessedWithError += value; }

    public synchronized long getNbItemsProcessedWithWarning() { return nbItemsProcessedWithWarning; }

    public synchronized void addNbItemsProcessedWithWarning(long value) { nbItemsProcessedWithWarning += value; }

    public synchronized List<String> getReports() { return new ArrayList<>(reports); }

    public synchronized void addReport(String report) { reports.add(report); }
}
