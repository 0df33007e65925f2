package org.cyberix.service.job;

import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.ResourceBundle;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;

/** Stands in for the platform: a job, its category, its custom field templates and its labels. */
public abstract class Job {

    protected ResourceBundle resourceMessages = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][] { { "entity.measuredvalue.date", "Date" }, { "levelEnum.seller", "Seller" },
                    { "jobExecution.nbRuns", "Number of runs" } };
        }
    };

    protected abstract JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance)
            throws BusinessException;

    public abstract JobCategoryEnum getJobCategory();

    public Map<String, CustomFieldTemplate> getCustomFields() {
        return new HashMap<>();
    }
}
