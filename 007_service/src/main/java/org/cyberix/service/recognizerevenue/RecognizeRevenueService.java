package org.cyberix.service.recognizerevenue;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.BillingRunServiceIngenico;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class RecognizeRevenueService extends PersistenceService<RecognizeRevenue> {

    @Inject
    BillingRunServiceIngenico billingRunServiceIngenico;


    /**
     * Returns null when no row matches instead of throwing.
     */
    public RecognizeRevenue findRecognizeRevenueById(Long lastRecognizeRevenueId) {
        try {
            return (RecognizeRevenue) getEntityManager()
                    .createNamedQuery("RecognizeRevenue.getRecognizeRevenueById")
                    .setParameter("recognizeRevenueId", lastRecognizeRevenueId)
                    .getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * Fetches only the first row, so "last" depends on the ordering in the named query. An empty
     * result gives null. getResultList does not throw NoResultException, so that catch never runs.
     */
    public RecognizeRevenue getLastRecognizeRevenueByBillingAccount(BillingAccount billingAccount) {
        try {
            List<RecognizeRevenue> recognizeRevenueList = getEntityManager()
                    .createNamedQuery("RecognizeRevenue.getLastRecognizeRevenueByBillingAccount")
                    .setParameter("billingAccount", billingAccount)
                    .setMaxResults(1)
                    .getResultList();
            if (recognizeRevenueList.isEmpty()) {
                return null;
            }
            return recognizeRevenueList.get(0);
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * Loads revenue rows whose period falls after the start of the period containing the date and
     * up to its end, limited to one seller. The start is exclusive and the end is inclusive.
     */
    public List<RecognizeRevenue> initJobAndGetDataToProcess(Date date, Long sellerId){
        try {
            Date periodStartDate = DateUtils.toDate(DateUtils.getStartDateOfPeriod(DateUtils.toLocalDateTime(date)));
            Date periodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriod(DateUtils.toLocalDateTime(date)));
            // Builds the same SQL text a second time just for the log.
            log.info("Requete : {}", getRequestRevenueListSQL(periodStartDate, periodEndDate, sellerId));
            return getEntityManager()
                    .createNativeQuery(getRequestRevenueListSQL(periodStartDate, periodEndDate, sellerId), RecognizeRevenue.class)
                    .getResultList();
        } catch (NoResultException ex) {
            return Collections.emptyList();
        }

    }

    /**
     * The Optional is never empty. When there are no invoices it holds an iterator over an empty
     * list, which SynchronizedIterator wraps for shared use.
     */
    public Optional<Iterator<Long>> initJobAndGetDataToProcess(){
        List<BigInteger> invoiceIdBigIntegerList = billingRunServiceIngenico.findByStatusSentAndNotExistingInRecognizeRevenue();
        List<Long> invoiceIdList = invoiceIdBigIntegerList.stream().map(BigInteger::longValue).collect(Collectors.toList());
        return Optional.of(new SynchronizedIterator<>(invoiceIdList));
    }

    /**
     * The dates go in through Date.toString and the seller id is concatenated straight into the
     * text. A null seller id produces "= null", which matches no rows. The doubled backslashes
     * send \:\: to the native query so the :: casts are not read as named parameters.
     */
    private String getRequestRevenueListSQL(Date periodStartDate, Date periodEndDate, Long sellerId){
        return "SELECT irr.* " +
                "FROM ing_recognize_revenue irr " +
                "JOIN billing_billing_account bba on irr.billing_account_id = bba.id " +
                "JOIN ar_customer_account aca on bba.customer_account_id = aca.id " +
                "JOIN crm_customer cc on aca.customer_id = cc.id " +
                "WHERE irr.period\\:\\:date > '" + periodStartDate + "'\\:\\:date " +
                "AND irr.period\\:\\:date <= '" + periodEndDate +"'\\:\\:date " +
                "AND cc.seller_id = "+ sellerId;
    }

}
