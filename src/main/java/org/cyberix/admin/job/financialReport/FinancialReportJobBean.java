/*
 * Groups the subscriptions of the configured offers by their billing account's bill-to value, then
 * updates one revenue recognition per bill-to. Subscriptions whose billing account has no bill-to
 * are reported as warnings and skipped. Each bill-to is then processed on its own, and a failure
 * is logged, counted and reported without stopping the others. For each bill-to, update finds or
 * creates the record for the period and sets its opening from the previous record's closing. It
 * then rebuilds the decommissioned amount from the terminal counts of every subscription and sets
 * the closing last.
 */
package org.cyberix.admin.job.financialReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.job.BaseJobBean;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;

/**
 * Brings up to date, for the period of CF_PERIOD (today when unset), the RecognizeRevenue of each
 * bill-to holding subscriptions of the offers in CF_OFFERS (codes separated by commas): opening
 * from the previous period's closing, decommissioned terminals' remaining months x ZA01, closing.
 */
@Stateless
public class FinancialReportJobBean extends BaseJobBean {

    private static final long serialVersionUID = 1L;

    @Inject
    private SubscriptionService subscriptionService;

    @Inject
    private RecognizeRevenueService recognizeRevenueService;

    @Inject
    private TerminalService terminalService;

    public void execute(JobExecutionResultImpl result, JobInstance jobInstance) {
        // nbRuns defaults to 1, and -1 means one per available processor. It only sizes the split
        // into work sets, which the loop below runs one after another in this thread.
        Long nbRuns = (Long) getParamOrCFValue(jobInstance, "nbRuns", 1L);
        if (nbRuns == -1) {
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }
        Date date = (Date) getParamOrCFValue(jobInstance, "CF_PERIOD", new Date());
        // The regex also trims spaces around each comma, so "A , B" gives ["A", "B"].
        List<String> offers = Arrays.asList(((String) getParamOrCFValue(jobInstance, "CF_OFFERS", "")).split("\\s*,\\s*"));

        // A LinkedHashMap keeps bill-tos in the order they are first met, which follows "order by
        // s.id", so each bill-to's list is in id order too.
        Map<String, List<Subscription>> subscriptionsByBillTo = new LinkedHashMap<>();
        for (Subscription subscription : subscriptionService.getEntityManager()
                .createQuery("from Subscription s where s.offer.code in :offers order by s.id", Subscription.class)
                .setParameter("offers", offers).getResultList()) {
            String billTo = (String) subscription.getUserAccount().getBillingAccount().getCfValue("CF_BA_BILL_TO");
            if (billTo == null) {
                result.addNbItemsProcessedWithWarning(1);
                result.addReport("No CF_BA_BILL_TO for subscription " + subscription.getCode());
            } else {
                subscriptionsByBillTo.computeIfAbsent(billTo, k -> new ArrayList<>()).add(subscription);
            }
        }
        // The item count is the number of bill-tos, not subscriptions. Warnings for subscriptions
        // without a bill-to come on top of it.
        result.setNbItemsToProcess(subscriptionsByBillTo.size());

        SubListCreator<String> subListCreator = new SubListCreator<>(new ArrayList<>(subscriptionsByBillTo.keySet()), nbRuns.intValue());
        while (subListCreator.isHasNext()) {
            for (String billTo : subListCreator.getNextWorkSet()) {
                // The try is per bill-to, so one failing bill-to does not stop the rest of the
                // work set.
                try {
                    update(billTo, subscriptionsByBillTo.get(billTo), date);
                    result.addNbItemsCorrectlyProcessed(1);
                } catch (Exception e) {
                    log.error("Financial report failed for bill-to {}", billTo, e);
                    result.addNbItemsProcessedWithError(1);
                    result.addReport("bill-to " + billTo + " : " + e.getMessage());
                }
            }
        }
    }

    private void update(String billTo, List<Subscription> subscriptions, Date date) {
        // The list is never empty, because a bill-to entry is only created when a subscription is
        // added to it. The first subscription's billing account stands for the whole bill-to.
        BillingAccount billingAccount = subscriptions.get(0).getUserAccount().getBillingAccount();
        RecognizeRevenue recognizeRevenue = recognizeRevenueService.getOrCreateRecognizeRevenue(billTo, date, billingAccount);
        // The previous record is looked up from the current record's own period, so openings chain
        // closings period after period, and the first period opens at 0.0.
        RecognizeRevenue previous = recognizeRevenueService.findPreviousRecognizeRevenue(billTo, recognizeRevenue.getPeriod());
        recognizeRevenue.setOpening(previous == null ? 0.0 : previous.getClosing());
        // decommissioned from the day after the previous period's 25th up to the period's 25th included;
        // plain Dates, as TerminalService reads them with toInstant(), which a java.sql.Date refuses
        Date start = new Date(DateUtils.toDate(DateUtils.getStartDateOfPeriod(DateUtils.toLocalDateTime(date)).plusDays(1)).getTime());
        Date end = new Date(DateUtils.toDate(DateUtils.getDateOfNextPeriodStart(DateUtils.toLocalDateTime(date))).getTime());
        // Resetting before summing makes a rerun for the same period recompute the amount instead
        // of adding to it.
        recognizeRevenue.setDecommissioned(0.0);
        for (Subscription subscription : subscriptions) {
            // Each subscription adds its decommissioned terminal count times its unit amount; for
            // example 3 terminals at 20.0 add 60.0.
            recognizeRevenue.addDecommissioned(terminalService.getDecommissionedTerminalsNumber(subscription, start, end)
                    * RecognizeRevenueService.getUnitAmount(subscription.getServiceInstances()));
        }
        // Runs last, once opening and decommissioned hold this run's values.
        recognizeRevenue.setClosing();
    }
}
