/*
 * Job entry point for the GEMS daily reports. It delegates the work to GemsDailyReportJobBean,
 * files itself under the mediation category and declares a single optional custom field, nbRuns.
 */
package org.cyberix.admin.job.gemsdailyreport;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.job.Job;

/**
 * Applies the GEMS daily reports received by actOnTerminals.
 */
@Stateless
public class GemsDailyReportJob extends Job {
    /**
     * The applies-to name ties the custom field to instances of this job.
     */
    private static final String APPLIES_TO_NAME = "JobInstance_GemsDailyReportJob";
    @Inject
    private GemsDailyReportJobBean gemsDailyReportJobBean;

    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        gemsDailyReportJobBean.execute(result, jobInstance);
        // The bean fills the same result object that is passed in, and that object is returned as
        // it is.
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.MEDIATION;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // The map keys repeat each template's code.
        Map<String, CustomFieldTemplate> result = new HashMap<>();
        CustomFieldTemplate nbRuns = new CustomFieldTemplate();
        nbRuns.setCode("nbRuns");
        nbRuns.setAppliesTo(APPLIES_TO_NAME);
        nbRuns.setActive(true);
        nbRuns.setDescription(resourceMessages.getString("jobExecution.nbRuns"));
        // The field is typed LONG, while its default is given as the text "1".
        nbRuns.setFieldType(CustomFieldTypeEnum.LONG);
        nbRuns.setValueRequired(false);
        nbRuns.setDefaultValue("1");
        // The GUI position places the field first on the Configuration tab.
        nbRuns.setGuiPosition("tab:Configuration:0;field:0");
        result.put("nbRuns", nbRuns);
        return result;
    }
}
