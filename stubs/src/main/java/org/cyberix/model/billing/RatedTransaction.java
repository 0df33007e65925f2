package org.cyberix.model.billing;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a rated transaction of a subscription, billed on an invoice line. */
@Entity
@Table(name = "billing_rated_transaction")
@Getter
@Setter
public class RatedTransaction extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "invoice_line_id")
    private InvoiceLine invoiceLine;
}
