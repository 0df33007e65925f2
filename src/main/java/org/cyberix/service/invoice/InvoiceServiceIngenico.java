/*
 * Both public methods go through one private step that writes three custom fields on the invoice
 * and saves it. The status is SENT or ERROR, and the answer field holds the reference after
 * success or the error text after failure.
 */
package org.cyberix.service.invoice;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Invoice;
import org.cyberix.service.base.PersistenceService;

/**
 * Records on the invoice what Biztalk answered: its status, the payload sent, and the reference or
 * the error.
 */
@Stateless
public class InvoiceServiceIngenico extends PersistenceService<Invoice> {

    public void updateInvoiceSentStatus(Invoice invoice, String payload, String internalReference) {
        updateBiztalkStatus(invoice, "SENT", payload, internalReference);
    }

    public void updateInvoiceErrorStatus(Invoice invoice, String payload, String errorMessage) {
        updateBiztalkStatus(invoice, "ERROR", payload, errorMessage);
    }

    /**
     * All three fields are overwritten on each call, so a later send replaces the record of an
     * earlier attempt.
     */
    private void updateBiztalkStatus(Invoice invoice, String status, String payload, String answer) {
        invoice.setCfValue("CF_INV_BIZTALK_STATUS", status);
        invoice.setCfValue("CF_INV_BIZTALK_PAYLOAD", payload);
        invoice.setCfValue("CF_INV_BIZTALK_ANSWER", answer);
        update(invoice);
    }
}
