package org.cyberix.model.billing;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

/** Stands in for the platform: a billing cycle, known by its code. */
@Entity
@Table(name = "billing_cycle")
public class BillingCycle extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
