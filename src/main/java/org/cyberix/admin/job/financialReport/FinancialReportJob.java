/*
 * Registers a financial report job in the accounting category and passes each run to
 * FinancialReportJobBean. It defines three custom fields for a job instance: a run count, a period
 * date and the offers to process. The Configuration tab shows them in that order.
 */
package org.cyberix.admin.job.financialReport;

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

@Stateless
public class FinancialReportJob extends Job {
    private static final String APPLIES_TO_NAME = "JobInstance_FinancialReportJob";
    @Inject
    private FinancialReportJobBean financialReportJobBean;

    /**
     * The NEVER attribute keeps this call outside any caller's transaction.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
        // Any value the bean returns is ignored. The result passed in is the object the bean
        // updates and the one given back.
        this.financialReportJobBean.execute(result, jobInstance);
        return result;
    }

    @Override
    public JobCategoryEnum getJobCategory() {
        return CyberixJobCategoryEnum.ACCOUNTING;
    }

    @Override
    public Map<String, CustomFieldTemplate> getCustomFields() {
        // Each key matches its template's code, and every template applies to APPLIES_TO_NAME.
        Map<String, CustomFieldTemplate> result = new HashMap<>();
        // The run count is a LONG field with a default of "1", and it is optional.
        CustomFieldTemplate nbRuns = new CustomFieldTemplate();
        nbRuns.setCode("nbRuns");
        nbRuns.setAppliesTo(APPLIES_TO_NAME);
        nbRuns.setActive(true);
        nbRuns.setDescription(resourceMessages.getString("jobExecution.nbRuns"));
        nbRuns.setFieldType(CustomFieldTypeEnum.LONG);
        nbRuns.setValueRequired(false);
        nbRuns.setDefaultValue("1");
        nbRuns.setGuiPosition("tab:Configuration:0;field:0");
        result.put("nbRuns", nbRuns);

        // The period is an optional DATE field. Its description gives the expected format as
        // YYYY-MM-DD.
        CustomFieldTemplate cfPeriod = new CustomFieldTemplate();
        cfPeriod.setCode("CF_PERIOD");
        cfPeriod.setAppliesTo(APPLIES_TO_NAME);
        cfPeriod.setActive(true);
        cfPeriod.setDescription("Period (YYYY-MM-DD)");
        cfPeriod.setFieldType(CustomFieldTypeEnum.DATE);
        cfPeriod.setValueRequired(false);
        cfPeriod.setGuiPosition("tab:Configuration:0;field:1");
        result.put("CF_PERIOD", cfPeriod);

        // It is the only field here marked as required.
        CustomFieldTemplate cfOffers = new CustomFieldTemplate();
        // The offers are held as one STRING field, placed third on the Configuration tab.
        cfOffers.setCode("CF_OFFERS");
        cfOffers.setAppliesTo(APPLIES_TO_NAME);
        cfOffers.setActive(true);
        cfOffers.setDescription("offers to process");
        cfOffers.setFieldType(CustomFieldTypeEnum.STRING);
        cfOffers.setValueRequired(true);
        cfOffers.setGuiPosition("tab:Configuration:0;field:2");
        result.put("CF_OFFERS", cfOffers);

        return result;
    }
}
