package org.cyberix.model.billing;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

/** Stands in for the platform: a type of invoice, passed along with invoice line groups. */
@Entity
@Table(name = "billing_invoice_type")
public class InvoiceType extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
