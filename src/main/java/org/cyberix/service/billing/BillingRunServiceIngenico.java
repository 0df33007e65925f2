/*
 * Runs a native SQL query on the invoice table from a service typed on billing runs. The result is
 * cast unchecked to BigInteger, so the id column's native type must map to it.
 */
package org.cyberix.service.billing;

import java.math.BigInteger;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.BillingRun;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class BillingRunServiceIngenico extends PersistenceService<BillingRun> {

    /** The ids of the sent invoices that no RecognizeRevenue has recognized yet. */
    @SuppressWarnings("unchecked")
    public List<BigInteger> findByStatusSentAndNotExistingInRecognizeRevenue() {
        // NOT EXISTS skips any invoice that has at least one recognize revenue link. Ordering by
        // id gives callers a stable order.
        return getEntityManager()
                .createNativeQuery("SELECT bi.id FROM billing_invoice bi WHERE bi.status = :status "
                        + "AND NOT EXISTS (SELECT 1 FROM ing_recognize_revenue_invoice rri WHERE rri.invoice_id = bi.id) ORDER BY bi.id")
                .setParameter("status", "SENT")
                .getResultList();
    }
}
