package org.cyberix.model.billing;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.payments.CustomerAccount;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a billing account, under a customer account. */
@Entity
@Table(name = "billing_billing_account")
@Getter
@Setter
public class BillingAccount extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "customer_account_id")
    private CustomerAccount customerAccount;

    @ManyToOne
    @JoinColumn(name = "billing_cycle_id")
    private BillingCycle billingCycle;

    @Column(name = "next_invoice_date")
    private Date nextInvoiceDate;

    @Column(name = "country_code")
    private String countryCode;

    @Column(name = "language_code")
    private String languageCode;

    @Column(name = "email")
    private String email;

    @Column(name = "tax_category_code")
    private String taxCategoryCode;
}
