/*
 * Maintains one RecognizeRevenue row per bill-to and period, and feeds it from chains of order
 * events, from sent invoices and from changes in service instance quantity. Each source first
 * resolves its bill-to. It then gets the period's row through getOrCreateRecognizeRevenue, which
 * opens a missing row from the previous row's closing. Finally it adds its amount and calls
 * setClosing. The no-argument initJobAndGetDataToProcess supplies the invoice ids that
 * processRecognizeRevenue takes one by one. The dated variant lists one period's rows for a seller
 * through native SQL.
 */
package org.cyberix.service.recognizerevenue;

import java.math.BigInteger;
import java.util.ArrayList;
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
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.model.RecognizeRevenueEvent;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.BillingRunServiceIngenico;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class RecognizeRevenueService extends PersistenceService<RecognizeRevenue> {

    /**
     * Custom field on the billing account that holds the bill-to code; the rows are keyed by it.
     */
    private static final String CF_BA_BILL_TO = "CF_BA_BILL_TO";

    @Inject
    BillingRunServiceIngenico billingRunServiceIngenico;

    @Inject
    RecognizeRevenueEventService recognizeRevenueEventService;

    @Inject
    BillingAccountService billingAccountService;


    /**
     * Returns null when no row has the given id.
     */
    public RecognizeRevenue findRecognizeRevenueById(Long recognizeRevenueId) {
        try {
            return (RecognizeRevenue) getEntityManager()
                    .createNamedQuery("RecognizeRevenue.getRecognizeRevenueById")
                    .setParameter("recognizeRevenueId", recognizeRevenueId)
                    .getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * setMaxResults(1) keeps only the first row in the named query's order. An empty result gives
     * null.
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

    public List<RecognizeRevenue> initJobAndGetDataToProcess(Date date, Long sellerId){
        try {
            // Both the start and the end of the period are derived from the given date, so any
            // date inside a period selects the same window.
            Date periodStartDate = DateUtils.toDate(DateUtils.getStartDateOfPeriod(DateUtils.toLocalDateTime(date)));
            Date periodEndDate = DateUtils.toDate(DateUtils.getEndDateOfPeriod(DateUtils.toLocalDateTime(date)));
            // The SQL is built twice, once for the log and once for the query, from the same
            // arguments, so the logged text matches what runs.
            log.info("Requete : {}", getRequestRevenueListSQL(periodStartDate, periodEndDate, sellerId));
            // A native query whose rows are mapped straight to RecognizeRevenue entities.
            return getEntityManager()
                    .createNativeQuery(getRequestRevenueListSQL(periodStartDate, periodEndDate, sellerId), RecognizeRevenue.class)
                    .getResultList();
        } catch (NoResultException ex) {
            return Collections.emptyList();
        }

    }

    /**
     * The Optional is always present because Optional.of is used; an empty id list is wrapped all
     * the same.
     */
    public Optional<Iterator<Long>> initJobAndGetDataToProcess(){
        List<BigInteger> invoiceIdBigIntegerList = billingRunServiceIngenico.findByStatusSentAndNotExistingInRecognizeRevenue();
        // The native query returns ids as BigInteger, which are narrowed to Long here.
        List<Long> invoiceIdList = invoiceIdBigIntegerList.stream().map(BigInteger::longValue).collect(Collectors.toList());
        return Optional.of(new SynchronizedIterator<>(invoiceIdList));
    }

    private String getRequestRevenueListSQL(Date periodStartDate, Date periodEndDate, Long sellerId){
        // The window excludes its start date and includes its end date. The seller is reached
        // through billing account, customer account and customer. The dates are spliced in through
        // their string form and cast to date by the database.
        return "SELECT irr.* " +
                "FROM ing_recognize_revenue irr " +
                "JOIN billing_billing_account bba on irr.billing_account_id = bba.id " +
                "JOIN ar_customer_account aca on bba.customer_account_id = aca.id " +
                "JOIN crm_customer cc on aca.customer_id = cc.id " +
                "WHERE irr.period\\:\\:date > '" + periodStartDate + "'\\:\\:date " +
                "AND irr.period\\:\\:date <= '" + periodEndDate +"'\\:\\:date " +
                "AND cc.seller_id = "+ sellerId;
    }

    /** The period a date belongs to: the 25th (at midnight) that ends it. */
    public static Date getPeriod(Date date) {
        // A null date gives a null period.
        return date == null ? null : DateUtils.toDate(DateUtils.getEndDateOfPeriod(DateUtils.toLocalDateTime(date)));
    }

    /** The latest RecognizeRevenue of the bill-to before the period, or null. */
    public RecognizeRevenue findPreviousRecognizeRevenue(String billTo, Date period) {
        // Only the first row is kept, so "latest" rests on the ordering of the named query.
        List<RecognizeRevenue> list = getEntityManager().createNamedQuery("RecognizeRevenue.getPreviousRecognizeRevenueByBillToAndPeriod", RecognizeRevenue.class)
                .setParameter("billTo", billTo).setParameter("period", period).setMaxResults(1).getResultList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The bill-to's RecognizeRevenue of the date's period; a new one opens with the closing of the
     * previous period. The billing account is kept when the row has none yet.
     */
    public RecognizeRevenue getOrCreateRecognizeRevenue(String billTo, Date date, BillingAccount billingAccount) {
        // Turning the date into its period end means any date in the same period finds the same
        // row.
        Date period = getPeriod(date);
        List<RecognizeRevenue> list = getEntityManager().createNamedQuery("RecognizeRevenue.getRecognizeRevenueByBillToAndPeriod", RecognizeRevenue.class)
                .setParameter("billTo", billTo).setParameter("period", period).getResultList();
        RecognizeRevenue recognizeRevenue;
        if (list.isEmpty()) {
            RecognizeRevenue previous = findPreviousRecognizeRevenue(billTo, period);
            // The opening equals the previous row's closing, or 0.0 when there is none. For
            // example, a previous closing of 1500.0 opens the new row at 1500.0 with the other
            // five amounts at zero and links the new row to the previous one.
            recognizeRevenue = new RecognizeRevenue(period, billTo, previous == null ? 0.0 : previous.getClosing(), 0.0, 0.0, 0.0, 0.0, 0.0, previous);
            // Persisted before any amount is added; callers then change the returned row.
            create(recognizeRevenue);
        } else {
            recognizeRevenue = list.get(0);
        }
        // A row without a billing account takes the caller's account; an account that is already
        // set is never replaced.
        if (recognizeRevenue.getBillingAccount() == null) {
            recognizeRevenue.setBillingAccount(billingAccount);
        }
        return recognizeRevenue;
    }

    /** Adds the amount of a chain of events (see RecognizeRevenueEventService) as newOrderEvent; null when it amounts to nothing. */
    public RecognizeRevenue createOrUpdateFromEvent(String eventChain) {
        List<RecognizeRevenueEvent> events = new ArrayList<>();
        // Ids are separated by commas and surrounding spaces are trimmed. A non-numeric id makes
        // Long.valueOf throw NumberFormatException.
        for (String id : eventChain.split(",")) {
            RecognizeRevenueEvent event = recognizeRevenueEventService.findById(Long.valueOf(id.trim()));
            // Missing events and events already processed are skipped, so replaying a chain does
            // not add the same event twice.
            if (event != null && !event.isProcessed()) {
                events.add(event);
            }
        }
        double amount = 0;
        for (RecognizeRevenueEvent event : events) {
            // a cancelled order takes its amount back
            amount += "cancelOrder".equals(event.getEvent()) ? -event.getAmount() : event.getAmount();
            // Events are flagged even when the sum ends at zero.
            event.setProcessed(true);
        }
        // The double is compared exactly. An empty event list also sums to 0, which guarantees
        // that events.get(0) below has an element.
        if (amount == 0) {
            // no event left to process, or orders cancelled within the chain: nothing to record
            return null;
        }
        // The first unprocessed event supplies the bill-to, the date and the account-code parts
        // for the whole chain.
        RecognizeRevenueEvent first = events.get(0);
        // the billing account's code is salesOrg_payer_billTo_soldTo, as AutomationMapper.buildAccountCode makes it
        BillingAccount billingAccount = billingAccountService.findByCode(
                first.getSalesOrg().getCode() + "_" + first.getPayer() + "_" + first.getBillTo() + "_" + first.getSoldTo());
        RecognizeRevenue recognizeRevenue = getOrCreateRecognizeRevenue(first.getBillTo(), first.getEventDate(), billingAccount);
        recognizeRevenue.setNewOrderEvent(recognizeRevenue.getNewOrderEvent() + amount);
        recognizeRevenue.setClosing();
        return recognizeRevenue;
    }

    /** Adds the invoice's amount as billed to its bill-to's RecognizeRevenue of the invoice's period. */
    public void processRecognizeRevenue(Long invoiceId) {
        // EntityManager.find returns null for an unknown id.
        Invoice invoice = getEntityManager().find(Invoice.class, invoiceId);
        BillingAccount billingAccount = invoice.getBillingAccount();
        String billTo = (String) billingAccount.getCfValue(CF_BA_BILL_TO);
        if (billTo == null) {
            // A billing account without a bill-to stops this invoice with an exception, whereas
            // updateRevenueRecognition only logs and returns.
            throw new IngenicoBusinessException("No " + CF_BA_BILL_TO + " on billing account " + billingAccount.getCode());
        }
        RecognizeRevenue recognizeRevenue = getOrCreateRecognizeRevenue(billTo, invoice.getInvoiceDate(), billingAccount);
        // Uses the invoice amount without tax, converted to double.
        recognizeRevenue.addBilled(invoice.getAmountWithoutTax().doubleValue());
        // Records the invoice id on the row alongside its amount.
        recognizeRevenue.getInvoiceIds().add(invoiceId);
        recognizeRevenue.setClosing();
    }

    /** A changed initial quantity orders (new - previous) x 36 months x the ZA01 unit amount more. */
    public void updateRevenueRecognition(ServiceInstance serviceInstance, ProductToInstantiateDto productToInstantiateDto, Long previousInitialQuantity) {
        // The billing account is reached through subscription, then user account, then billing
        // account.
        BillingAccount billingAccount = serviceInstance.getSubscription().getUserAccount().getBillingAccount();
        String billTo = (String) billingAccount.getCfValue(CF_BA_BILL_TO);
        if (billTo == null) {
            log.warn("No {} on billing account {}: revenue recognition left as it is", CF_BA_BILL_TO, billingAccount.getCode());
            return;
        }
        // Example: a new quantity of 10 with a previous one of 4 gives 6. A null previous quantity
        // counts the whole quantity as new, and a lowered quantity gives a negative difference.
        long quantity = productToInstantiateDto.getQuantity().longValue() - (previousInitialQuantity == null ? 0 : previousInitialQuantity);
        // The current date, not an order date, picks the period.
        RecognizeRevenue recognizeRevenue = getOrCreateRecognizeRevenue(billTo, new Date(), billingAccount);
        // Example: 6 × 36 × 2.5 = 540.0 is added; a unit amount of 0.0 adds nothing.
        recognizeRevenue.addNewOrder(quantity * 36 * getUnitAmount(List.of(serviceInstance)));
        recognizeRevenue.setClosing();
    }

    /** The ZA01 attribute of the first service instance holding one, 0.0 when none does. */
    public static double getUnitAmount(List<ServiceInstance> serviceInstances) {
        // Walks the attributes in list order and skips ZA01 attributes that have a null value.
        return serviceInstances.stream().flatMap(si -> si.getAttributeInstances().stream())
                .filter(ai -> ai.getAttribute().getCode().equals("ZA01") && ai.getDoubleValue() != null)
                .findFirst().map(AttributeInstance::getDoubleValue).orElse(0.0);
    }

}
