/*
 * Selects subscription ids for self-declaration and SLM processing through native SQL, and decides
 * which self-declaration subscriptions qualify for automatic decommissioning.
 * getAdmissibleSubscriptionId takes ids such as those from findSelfSubscription. For each one it
 * compares the start of the latest wallet operation with the first active terminal. findByInvoice
 * maps an invoice to its single subscription id.
 */
package org.cyberix.service.subscription;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.model.Terminal;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.walletoperation.WalletOperationServiceIngenico;

@Stateless
public class SubscriptionServiceIngenico extends PersistenceService<Subscription> {

    @Inject
    private SubscriptionService subscriptionService;

    @Inject
    private WalletOperationServiceIngenico walletOperationServiceIngenico;

    @Inject
    private TerminalService terminalService;


    /**
     * Joins on service instances, so a subscription appears once for every PR_SELF_DECLARATION
     * instance it holds.
     */
    private static final String FIND_SELF_SUBSCRIPTION = "SELECT bs.id " +
            "FROM billing_subscription bs " +
            "JOIN billing_service_instance bsi on bsi.subscription_id = bs.id " +
            "WHERE bsi.code = 'PR_SELF_DECLARATION' ";

    /**
     * Limited to the billing run with the highest id. Without DISTINCT, an id repeats once for
     * every pair of rated transaction and matching instance.
     */
    private static final String FIND_SLM_SUBSCRIPTION = "SELECT bs.id " +
            "FROM billing_billing_run bbr " +
            "JOIN billing_invoice bi on bbr.id=bi.billing_run_id " +
            "JOIN billing_rated_transaction brt on brt.invoice_id=bi.id " +
            "JOIN billing_subscription bs on brt.subscription_id =bs.id " +
            "JOIN billing_service_instance bsi on bsi.subscription_id = bs.id " +
            "WHERE bbr.id = (select max(id) from billing_billing_run) " +
            "AND bsi.code = 'PR_SLM_SERVER'";

    /**
     * Ends with "bi.id = ", so an invoice id has to be appended before use.
     */
    private static final String FIND_SUBSCRIPTION_BY_INVOICE = "SELECT bs.id\n" +
            "FROM billing_subscription bs\n" +
            "JOIN billing_rated_transaction brt ON bs.id= brt.subscription_id\n" +
            "JOIN billing_invoice bi ON bi.id=brt.invoice_id\n" +
            "WHERE bi.id = ";

    public List<Long> findSelfSubscription(){
        try {
            // The native query returns ids as BigInteger, which are converted to Long.
            return ((List<BigInteger>) getEntityManager()
                    .createNativeQuery(FIND_SELF_SUBSCRIPTION)
                    .getResultList())
                    .stream().map(BigInteger::longValue)
                    .collect(Collectors.toList());
        } catch (NoResultException ex) {
            return Collections.emptyList();
        }

    }

    public List<Long> findSLMSubscription(){
        try {
            // Same conversion as findSelfSubscription, applied to the ids from the latest billing
            // run.
            return ((List<BigInteger>) getEntityManager()
                    .createNativeQuery(FIND_SLM_SUBSCRIPTION)
                    .getResultList())
                    .stream().map(BigInteger::longValue)
                    .collect(Collectors.toList());
        } catch (NoResultException ex) {
            return Collections.emptyList();
        }

    }

    //Recherche si les subscription sont eligibles à une decommissioning automatique

    public List<Long> getAdmissibleSubscriptionId(List<Long> selfSubscriptionIdList) {
        // Searching for the last date of an eligible period
        List<Long> admissibleIds = new ArrayList<>();
        // Each subscription is loaded by id. Its latest wallet operation and its first active
        // terminal drive the decision.
        for (Long subscriptionId : selfSubscriptionIdList) {
            Subscription subscription = subscriptionService.findById(subscriptionId);
            // Find lastWO on Subscription
            WalletOperation lastWo = walletOperationServiceIngenico.findLastWalletOperationBySubscription(subscription);

            // TODO; faire le check pour voir si parfois la derniere periode est une recurring for free. DIFFICILE

            // On recupere le terminal de la subscription
            Terminal terminal = terminalService.findFirstActiveBySubscription(subscription);

            // Admissible only when an active terminal exists and its last active period equals the
            // start date of the last wallet operation, compared with Object.equals.
            if ((null != terminal) && (terminal.getLastActivePeriod().equals(lastWo.getStartDate()))) {
                admissibleIds.add(subscriptionId);
            } else {
                // Subscriptions that are not admissible are logged by code and left out of the
                // result.
                log.info("subscription {} not admissible for terminal increment", subscription.getCode());
            }

        }
        return admissibleIds;
    }

    /**
     * Expects exactly one subscription for the invoice. Several rated transactions of that
     * subscription on one invoice give one row; several subscriptions make getSingleResult throw
     * NonUniqueResultException. No row gives null.
     */
    public BigInteger findByInvoice(Invoice invoice){
        try {
            // The invoice id is concatenated into the SQL, and DISTINCT collapses repeated rows
            // for the same subscription into one.
            return (BigInteger) getEntityManager()
                    .createNativeQuery("SELECT DISTINCT bs.id\n" +
                            "FROM billing_subscription bs\n" +
                            "JOIN billing_rated_transaction brt ON bs.id= brt.subscription_id\n" +
                            "JOIN billing_invoice bi ON bi.id=brt.invoice_id\n" +
                            "WHERE bi.id = " + invoice.getId())
                    .getSingleResult();

        } catch (NoResultException ex) {
            return null;
        }

    }

}
