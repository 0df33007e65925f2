/*
 * Registers the revenue-recognition export as a job in the reporting category and hands each run
 * to ExportRecognizeRevenueJobBean. It also declares the two custom fields that a job instance can
 * set: a date and a seller code.
 */
package org.cyberix.admin.job.exportrecognizerevenue;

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
public class ExportRecognizeRevenueJob extends Job {

	@Inject
	private ExportRecognizeRevenueJobBean exportRecognizeRevenueJobBean;

	/**
	 * The transaction attribute NEVER means the call must run outside a caller's transaction. The
	 * bean's execute carries the same attribute.
	 */
	@Override
	@TransactionAttribute(TransactionAttributeType.NEVER)
	protected JobExecutionResultImpl execute(JobExecutionResultImpl result, JobInstance jobInstance) throws BusinessException {
		// The bean's result object is passed back unchanged to the caller.
		return exportRecognizeRevenueJobBean.execute(result, jobInstance);
	}

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.REPORTING_QUERY;
	}

	@Override
	public Map<String, CustomFieldTemplate> getCustomFields() {

		// Each map key equals the template's code. The bean reads these same two strings, so a
		// rename must change both files.
		Map<String, CustomFieldTemplate> result = new HashMap<>();

		// This field is optional and editable. When it is left empty, the bean uses the current
		// date.
		CustomFieldTemplate lastTransactionDate = new CustomFieldTemplate();
		lastTransactionDate.setCode("ExportRecognizeRevenueJob_lastTransactionDate");
		lastTransactionDate.setAppliesTo("JobInstance_ExportRecognizeRevenueJob");
		lastTransactionDate.setActive(true);
		lastTransactionDate.setDescription(resourceMessages.getString("entity.measuredvalue.date"));
		lastTransactionDate.setFieldType(CustomFieldTypeEnum.DATE);
		lastTransactionDate.setAllowEdit(true);
		lastTransactionDate.setValueRequired(false);
		// The position puts this field first on the Configuration tab, and the seller field
		// second.
		lastTransactionDate.setGuiPosition("tab:Configuration:0;field:0");
		result.put("ExportRecognizeRevenueJob_lastTransactionDate", lastTransactionDate);

		// This field is also optional, but the bean throws when no seller matches the given code.
		CustomFieldTemplate seller = new CustomFieldTemplate();
		seller.setCode("ExportRecognizeRevenueJob_seller");
		seller.setAppliesTo("JobInstance_ExportRecognizeRevenueJob");
		seller.setActive(true);
		seller.setDescription(resourceMessages.getString("levelEnum.seller"));
		seller.setFieldType(CustomFieldTypeEnum.STRING);
		seller.setAllowEdit(true);
		seller.setValueRequired(false);
		seller.setGuiPosition("tab:Configuration:0;field:1");
		result.put("ExportRecognizeRevenueJob_seller", seller);

		return result;
	}
}
