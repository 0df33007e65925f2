/*
 * Runs one revenue-recognition export for a single seller and date. It reads the date and the
 * seller code from the job instance and resolves the seller. It then selects the export rows and
 * writes them to a CSV file. A run adds at most one item to the result, either as processed or as
 * an error.
 */
package org.cyberix.admin.job.exportrecognizerevenue;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.exportrecognizerevenue.ExportRecognizeRevenueService;

@Stateless
public class ExportRecognizeRevenueJobBean extends BaseJobBean {

	private static final Logger logger = Logger.getLogger(ExportRecognizeRevenueJobBean.class.getName());

	@Inject
	private ExportRecognizeRevenueService exportRecognizeRevenueService;

	@Inject
	private SellerService sellerService;

	@SuppressWarnings("unchecked")
	@TransactionAttribute(TransactionAttributeType.NEVER)
	public JobExecutionResultImpl execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
		log.info("Start ExportRecognizeRevenueJob");

		// The third argument passes the current date as the default period.
		Date period = (Date) this.getParamOrCFValue(jobInstance, "ExportRecognizeRevenueJob_lastTransactionDate", new Date());
		String sellerCode = (String) this.getParamOrCFValue(jobInstance, "ExportRecognizeRevenueJob_seller");
		
		log.info("Seller for export : {}", sellerCode);
		
		Seller seller = sellerService.findByCode(sellerCode);
		
		// The error count goes up before the exception is thrown, so the failed lookup is recorded
		// in the result.
		if(null == seller) {
			jobExecutionResult.addNbItemsProcessedWithError(1);
			throw new BusinessException("No seller found for seller code : " + sellerCode);
		}

		log.info("Date for export : {}", period);
		
		// Rows are selected by the seller's id, but the CSV file is named from the code.
		List<Object[]> recognizeRevenueExportList = exportRecognizeRevenueService.selectRecognizeRevenueExportList(period, seller.getId());

		// A null or empty list only logs a warning. No processed or error count is added, so the
		// run ends with nothing counted.
		if (recognizeRevenueExportList != null && !recognizeRevenueExportList.isEmpty()) {
			exportRecognizeRevenueService.generateCsvFile(recognizeRevenueExportList, period, sellerCode);
			jobExecutionResult.addNbItemsCorrectlyProcessed(1);
			jobExecutionResult.addReport("Revenue recognizing report generated for seller " + sellerCode + " and period " + period);
		} else {
			logger.log(Level.WARNING, "The Recognize Revenue list is empty for seller " + sellerCode + " and " + "period " + period + "!");
		}

		return jobExecutionResult;
	}
}
