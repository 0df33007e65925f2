/*
 * Maps one history row, linked lazily to its billing account and subscription. The named query
 * selects rows through the join on the billing account's code, ordered by the updated timestamp
 * with the id as tie-breaker for rows updated at the same instant.
 */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;

import lombok.Getter;
import lombok.Setter;

/**
 * One action on the terminals of a subscription (its type, e.g. SELF_DECOMISSIONING), with the
 * counts of terminals processed and rejected. Oldest first, so the last rows are the latest.
 */
@Entity
@Table(name = "ing_decomissioning_history")
@NamedQuery(name = "DecomissioningHistory.getDecomissioningHistory",
        query = "SELECT h FROM DecomissioningHistory h WHERE h.billingAccount.code = :billingAccountCode ORDER BY h.updated, h.id")
@Getter
@Setter
public class DecomissioningHistory extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created")
    private Date created;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated")
    private Date updated;

    /**
     * Boxed Long, so a row whose count was never set holds null rather than zero.
     */
    @Column(name = "nbr_item_processed")
    private Long nbrItemProcessed;

    /**
     * Boxed like the processed count: read it with a null check before adding or comparing.
     */
    @Column(name = "nbr_item_rejected")
    private Long nbrItemRejected;

    /**
     * Lazy: the account is only loaded when first read, which needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(name = "type")
    private String type;
}
