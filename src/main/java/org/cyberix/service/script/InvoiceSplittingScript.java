/*
 * Regroups the invoice lines of one incoming group into new groups whose keys add a hardware or
 * software suffix, and returns those groups to the caller. execute walks each line and gets its
 * key from buildInvoiceKey. The first line with a given key creates a group that copies the
 * incoming group's billing header fields, and the line is then added to that group. The new groups
 * go back through the context under Script.RESULT_VALUE.
 */
package org.cyberix.service.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLinesGroup;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;

public class InvoiceSplittingScript extends Script {

	/**
	 * Used only by buildInvoiceKey to read the subscription's split flag.
	 */
	private final CustomFieldInstanceService customFieldInstanceService = (CustomFieldInstanceService) getServiceInterface(
			CustomFieldInstanceService.class.getSimpleName());

	public void execute(Map<String, Object> context) throws BusinessException {
		log.info("Starting splitting..................");
		log.trace("EXECUTE context {}", context);
		context.forEach((key, value) -> log.info("{}={}", key, value));
		InvoiceLinesGroup defaultGroup = (InvoiceLinesGroup) context.get("invoiceLinesGroup");
		// Keyed by derived invoice key. buildInvoiceKey yields only two suffixes, so at most two
		// groups come out per call, in HashMap iteration order.
		Map<String, InvoiceLinesGroup> allInvoiceLinesGroups = new HashMap<>();
		for (InvoiceLine invoiceLine : defaultGroup.getInvoiceLines()) {
			String invoiceKey = buildInvoiceKey(defaultGroup.getInvoiceKey(), invoiceLine);
			InvoiceLinesGroup invoiceLinesGroup = allInvoiceLinesGroups.get(invoiceKey);
			if (invoiceLinesGroup == null) {
				invoiceLinesGroup = defaultGroupToNewInvoiceLineGroupMapping(defaultGroup, invoiceKey);
				allInvoiceLinesGroups.put(invoiceKey, invoiceLinesGroup);
			}
			invoiceLinesGroup.getInvoiceLines().add(invoiceLine);
		}
		context.put(Script.RESULT_VALUE, new ArrayList<>(allInvoiceLinesGroups.values()));

	}

	/**
	 * Appends HARDWARE only when the subscription's split flag is non-null and non-zero and the
	 * first rated transaction's code contains HARDWARE. Every other case gives SOFTWARE, including
	 * an empty rated transaction list or a null code, which are caught below. Example: key "INV1"
	 * with flag 1.0 and code "X_HARDWARE" gives "INV1_HARDWARE".
	 */
	private String buildInvoiceKey(String mainInvoiceKey, InvoiceLine invoiceLine) {
		String newCode = mainInvoiceKey + "_";
		Subscription subscription = invoiceLine.getSubscription();
		Double invoiceSplitFlag = (Double) customFieldInstanceService.getCFValue(subscription, "CF_SUB_INVOICE_SPLIT");
		boolean splitIsActive = invoiceSplitFlag != null && invoiceSplitFlag != 0d;

		if (!splitIsActive) {
			return newCode + "SOFTWARE";
		}
		try {
			String rtCode = invoiceLine.getRatedTransactions().get(0).getCode();
			if(rtCode.contains("HARDWARE")) {
				newCode += "HARDWARE";    
			}else {
				newCode += "SOFTWARE";    

			}
		}catch(NullPointerException | IndexOutOfBoundsException e) {
			newCode += "SOFTWARE";    
		}
		return newCode;
	}

	/**
	 * No lines are copied here; execute adds them afterwards.
	 */
	private InvoiceLinesGroup defaultGroupToNewInvoiceLineGroupMapping(InvoiceLinesGroup defaultGroup,
			String invoiceKey) {
		InvoiceLinesGroup invoiceLinesGroup = new InvoiceLinesGroup();
		invoiceLinesGroup.setInvoiceKey(invoiceKey);
		invoiceLinesGroup.setBillingAccount(defaultGroup.getBillingAccount());
		invoiceLinesGroup.setBillingCycle(defaultGroup.getBillingCycle());
		invoiceLinesGroup.setSeller(defaultGroup.getSeller());
		invoiceLinesGroup.setInvoiceType(defaultGroup.getInvoiceType());
		invoiceLinesGroup.setPaymentMethod(defaultGroup.getPaymentMethod());
		invoiceLinesGroup.setOpenOrderNumber(defaultGroup.getOpenOrderNumber());
		return invoiceLinesGroup;
	}
}
