package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: an invoice of a billing account, from a billing run. */
@Entity
@Table(name = "billing_invoice")
@Getter
@Setter
public class Invoice extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "billing_run_id")
    private BillingRun billingRun;

    @ManyToOne
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @Column(name = "status")
    private String status;

    @Column(name = "invoice_date")
    private Date invoiceDate;

    @Column(name = "amount_without_tax")
    private BigDecimal amountWithoutTax;
}
