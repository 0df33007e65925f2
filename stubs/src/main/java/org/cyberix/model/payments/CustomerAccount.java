package org.cyberix.model.payments;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.crm.Customer;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a customer account, under a customer. */
@Entity
@Table(name = "ar_customer_account")
@Getter
@Setter
public class CustomerAccount extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @Column(name = "currency_code")
    private String currencyCode;
}
