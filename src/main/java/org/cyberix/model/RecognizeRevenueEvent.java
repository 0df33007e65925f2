/*
 * Maps one stored revenue event: its seller as a many-to-one link, the payer, bill-to and sold-to
 * codes as plain text, and the date, amount, duration and offer type of the request. The amount is
 * the figure RecognizeRevenueEventService sums from the request's lines. The processed flag is
 * what the query for pending events filters on.
 */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.admin.Seller;

import lombok.Getter;
import lombok.Setter;

/**
 * An order event of a bill-to received through RecognizeRevenueEventAPI; processed once its amount
 * has been added to the bill-to's RecognizeRevenue of the period.
 */
@Entity
@Table(name = "ing_recognize_revenue_event")
@Getter
@Setter
public class RecognizeRevenueEvent extends AuditableEntity implements IEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "event")
    private String event;

    @Column(name = "event_key")
    private String eventKey;

    /**
     * Many-to-one links load eagerly by JPA default, so reading an event also loads its seller.
     */
    @ManyToOne
    @JoinColumn(name = "sales_org_id")
    private Seller salesOrg;

    @Column(name = "payer")
    private String payer;

    @Column(name = "bill_to")
    private String billTo;

    @Column(name = "sold_to")
    private String soldTo;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "event_date")
    private Date eventDate;

    /**
     * Boxed Double: null when the request carried no amount list, and 0.0 when it had an empty
     * list or every line lacked a price or quantity.
     */
    @Column(name = "amount")
    private Double amount;

    @Column(name = "duration")
    private String duration;

    @Column(name = "offer_type")
    private String offerType;

    /**
     * Primitive, so a new event starts unprocessed and the column never holds null.
     */
    @Column(name = "processed")
    private boolean processed;

    @Override
    public boolean isTransient() {
        return id == null;
    }
}
