/*
 * Creates or updates one terminal record from a DTO. The date string is first parsed into a SQL
 * date, and errors are written to the error history. The terminal is then looked up by up to five
 * serial numbers, stopping at the first match. With no match, a terminal is created under the
 * DTO's billing account and subscription, with a product type chosen from the job's
 * self-declaration setting. Otherwise the terminal that was found is updated.
 */
package org.cyberix.admin.job.terminalReport.async;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.enumeration.Offer;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class UnitTerminalJobBean {

    @Inject
    private TerminalService terminalService;

    @Inject
    private BillingAccountService billingAccountService;

    @Inject
    private SubscriptionService subscriptionService;

    /**
     * REQUIRES_NEW gives each terminal its own transaction, so when the batch loop catches a
     * failure the terminals already handled stay committed.
     */
    @JpaAmpNewTx
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void execute(TerminalDTO terminalDTO, String month, JobExecutionResultImpl result, StringBuilder errorHistory, String giDate) throws IngenicoBusinessException {
    	
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        // Stays null when giDate is missing or unparsable; create and update still run and receive
        // the null date.
        Date dsql = null;
        
        try {
        	java.util.Date d = df.parse(giDate);
             dsql = new Date(d.getTime());
        } catch (ParseException e) {
        	errorHistory.append("\n").append("*gidate malformed in file");
        } catch (NullPointerException e) {
        	errorHistory.append("\n").append("*gidate null in file");
        }
        Terminal terminal = null;
        // Serials are tried in order 1 to 5; a later serial is looked up only while earlier ones
        // found nothing, and null serials are skipped.
        if (terminalDTO.getSerialNumber1() != null)
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber1());
        if (terminal == null && terminalDTO.getSerialNumber2() != null)
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber2());
        if (terminal == null && terminalDTO.getSerialNumber3() != null)
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber3());
        if (terminal == null && terminalDTO.getSerialNumber4() != null)
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber4());
        if (terminal == null && terminalDTO.getSerialNumber5() != null)
            terminal = terminalService.findTerminalBySerialNumber(terminalDTO.getSerialNumber5());
        if (null == terminal) {
            BillingAccount billingAccount = billingAccountService.findByCode(terminalDTO.getBillingAccountCode());
            Subscription subscription = subscriptionService.findByCode(terminalDTO.getSubscriptionCode());
            // Read as the job bean reads it: the job parameter, else the custom field. Both unset
            // count as false, so the product type then defaults to the SLM server offer.
            Boolean customIsSelf = (Boolean) result.getJobInstance().getParamValue("TerminalReportJobV2_isSelfDeclaration");
            // The job parameter takes precedence; the custom field is read only when the parameter
            // is unset.
            if (customIsSelf == null)
                customIsSelf = (Boolean) result.getJobInstance().getCfValue("TerminalReportJobV2_isSelfDeclaration");
            // Both values unset gives false instead of a null unboxing error.
            boolean isSelfDeclaration = customIsSelf != null ? customIsSelf : false;
            HashMap<Boolean, String> listeProduits = new HashMap<Boolean, String>();
            listeProduits.put(true, Offer.SELF_DECLARATION.getValue());
            listeProduits.put(false, Offer.SLM_SERVER.getValue());
            // For example, isSelfDeclaration true selects the self-declaration offer value, and
            // false selects the SLM server value.
            String productType = listeProduits.get(isSelfDeclaration);
            terminalService.create(billingAccount, subscription, terminalDTO, month, productType, dsql);
        } else {
            // The billing account and subscription codes are not looked up on this branch.
            terminalService.updateTerminal(terminal, terminalDTO, month, dsql);
        }
    }

}
