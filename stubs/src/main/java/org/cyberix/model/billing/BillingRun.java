package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a billing run, which groups the invoices it produced. */
@Entity
@Table(name = "billing_billing_run")
@Getter
@Setter
public class BillingRun extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "status")
    private String status;
}
