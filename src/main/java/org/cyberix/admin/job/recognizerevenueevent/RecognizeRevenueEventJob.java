/*
 * Registers a job that hands each run to RecognizeRevenueEventJobBean and declares the
 * configuration fields a job instance of it can carry. getCustomFields builds a fresh map of three
 * templates, keyed by the same codes they carry and all scoped to APPLIES_TO_NAME. The bean in
 * this document reads two of them, nbRuns and CF_PERIOD, by those exact codes.
 */
package org.cyberix.admin.job.recognizerevenueevent;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.service.job.Job;

/**
 * The Class RecognizeRevenueEventJob.
 *
 */
@Stateless
public class RecognizeRevenueEventJob extends Job {

    /**
     * Constant APPLIES_TO_NAME.
     */
    private static final String APPLIES_TO_NAME = "JobInstance_RecognizeRevenueEventJob";

    /** The recognize revenue event job bean. */
    @Inject
    private RecognizeRevenueEventJobBean recognizeRevenueEventJobBean;

    /**
     * Execute.
     *
     * @param result the result
     * @param jobInstance the job instance
     * @throws BusinessException the business exception
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // The bean fills result in place with report lines and item counts, so returning that same
        // instance carries everything it recorded back to the caller.
        recognizeRevenueEventJobBean.execute(result, jobInstance);
        return result;
    }

    /**
     * Gets the job category.
     *
     * @return the job category
     */
    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.MEDIATION;
    }

    /**
     * Gets the custom fields.
     *
     * @return the custom fields
     */
    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {

        Map<String, CustomFieldTemplate> result = new HashMap<String, CustomFieldTemplate>();

        /**
         * nbRuns
         */
        CustomFieldTemplate nbRuns = new CustomFieldTemplate();
        // This code must match the key the bean passes to getParamOrCFValue; the bean falls back
        // to 1 when it is unset and turns -1 into the number of available processors, e.g. 8 on an
        // eight-core host.
        nbRuns.setCode("nbRuns");
        nbRuns.setAppliesTo(APPLIES_TO_NAME);
        nbRuns.setActive(true);
        nbRuns.setDescription(resourceMessages.getString("jobExecution.nbRuns"));
        nbRuns.setFieldType(CustomFieldTypeEnum.LONG);
        nbRuns.setValueRequired(false);
        nbRuns.setAllowEdit(true);
        // The default is stored as the text "1", matching the bean's own fallback of one run.
        nbRuns.setDefaultValue("1");
        nbRuns.setGuiPosition("tab:Configuration:0;field:0");
        result.put("nbRuns", nbRuns);


        /**
         * EVENT
         */
        CustomFieldTemplate CF_event = new CustomFieldTemplate();
        // Optional free-text event type with no default value.
        CF_event.setCode("CF_EVENT");
        CF_event.setAppliesTo(APPLIES_TO_NAME);
        CF_event.setActive(true);
        CF_event.setDescription("Event Type");
        CF_event.setFieldType(CustomFieldTypeEnum.STRING);
        CF_event.setValueRequired(false);
        CF_event.setAllowEdit(true);
        CF_event.setGuiPosition("tab:Configuration:0;field:0");
        result.put("CF_EVENT", CF_event);

        /**
         * PERIOD
         */
        CustomFieldTemplate CF_period = new CustomFieldTemplate();
        // The bean reads this date under the code CF_PERIOD and falls back to the current date;
        // any value before 2001-01-01 makes it ask for the cumulated events of all periods instead
        // of one.
        CF_period.setCode("CF_PERIOD");
        CF_period.setAppliesTo(APPLIES_TO_NAME);
        CF_period.setActive(true);
        CF_period.setDescription("Period (YYYY-MM-DD)");
        CF_period.setFieldType(CustomFieldTypeEnum.DATE);
        CF_period.setValueRequired(false);
        CF_period.setAllowEdit(true);
        CF_period.setGuiPosition("tab:Configuration:0;field:1");
        result.put("CF_PERIOD", CF_period);

        return result;
    }

}
