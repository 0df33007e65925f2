/*
 * Reads a subscription's wallet operations through JPQL on the entity manager that
 * PersistenceService supplies. One query lets the database pick the latest period. The other loads
 * every operation of a charge code and matches the month in memory.
 */
package org.cyberix.service.walletoperation;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class WalletOperationServiceIngenico extends PersistenceService<WalletOperation> {

    /** The subscription's wallet operation with the latest period, or null when it has none. */
    public WalletOperation findLastWalletOperationBySubscription(Subscription subscription) {
        // Rows with a null end date are excluded. Ties on end date go to the highest id.
        // getResultList with one result is used instead of getSingleResult, so no match gives an
        // empty list rather than an exception.
        List<WalletOperation> walletOperations = getEntityManager()
                .createQuery("SELECT w FROM WalletOperation w WHERE w.subscription = :subscription AND w.endDate IS NOT NULL"
                        + " ORDER BY w.endDate DESC, w.id DESC", WalletOperation.class)
                .setParameter("subscription", subscription).setMaxResults(1).getResultList();
        return walletOperations.isEmpty() ? null : walletOperations.get(0);
    }

    /** The subscription's wallet operation of that charge code whose period ends in the month (MM/yyyy), or null. */
    public WalletOperation findBySubscriptionAndPeriodAndCode(Subscription subscription, String month, String code) {
        // Every operation of the code is fetched in id order and filtered in Java, so the lowest
        // id wins when several end in the month. A null month matches nothing.
        return getEntityManager()
                .createQuery("SELECT w FROM WalletOperation w WHERE w.subscription = :subscription AND w.code = :code ORDER BY w.id",
                        WalletOperation.class)
                .setParameter("subscription", subscription).setParameter("code", code).getResultList().stream()
                .filter(w -> month != null && month.equals(DateUtils.formatDateForSLM(w.getEndDate()))).findFirst().orElse(null);
    }
}
