package org.cyberix.model.payments;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

/** Stands in for the platform: a payment method, passed along with invoice line groups. */
@Entity
@Table(name = "ar_payment_method")
public class PaymentMethod extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
