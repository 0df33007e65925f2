/*
 * Creates one terminal under the self-declaration offer: it looks up the billing account and
 * subscription by the codes in the DTO, turns the day/month/year text into a SQL date, and passes
 * everything to the terminal service. Each call runs in its own new transaction.
 */
package org.cyberix.admin.job.selfdeclaration.async;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.enumeration.Offer;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class UnitSelfDeclarationJobBean {

    @Inject
    private TerminalService terminalService;

    @Inject
    private BillingAccountService billingAccountService;

    @Inject
    private SubscriptionService subscriptionService;

    /**
     * REQUIRES_NEW suspends any transaction the caller has, so a failure here rolls back only this
     * terminal's creation.
     */
    @JpaAmpNewTx
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void execute(TerminalDTO terminalDTO, String month, String giDate){

        BillingAccount billingAccount = billingAccountService.findByCode(terminalDTO.getBillingAccountCode());
        Subscription subscription = subscriptionService.findByCode(terminalDTO.getSubscriptionCode());
        Date giD = null;
        try {
            // Built on each call because SimpleDateFormat is not thread-safe. Parsing is lenient
            // by default, so an out-of-range day rolls over into the next month.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            java.util.Date d = df.parse(giDate);
            giD = new Date(d.getTime());
        } catch (ParseException e) {
            // an unparsable date leaves giD null
        }

        terminalService.create(billingAccount, subscription, terminalDTO, month, Offer.SELF_DECLARATION.getValue(), giD);

    }

}
