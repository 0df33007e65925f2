package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.model.admin.Seller;
import org.cyberix.model.payments.PaymentMethod;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: the invoice lines a billing run puts on one invoice, and that invoice's header. */
@Getter
@Setter
public class InvoiceLinesGroup {

    private String invoiceKey;
    private BillingAccount billingAccount;
    private BillingCycle billingCycle;
    private Seller seller;
    private InvoiceType invoiceType;
    private PaymentMethod paymentMethod;
    private String openOrderNumber;
    private List<InvoiceLine> invoiceLines = new ArrayList<>();
}
