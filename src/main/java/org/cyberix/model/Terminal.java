/*
 * Maps a terminal tied to a billing account and a subscription, which can be matched by any of six
 * serial number columns. The named queries do the following: find a terminal by one serial number,
 * or terminals by a list, across all six columns; find such terminals held by another
 * subscription; pick a subscription's terminals decommissioned within a half-open date range;
 * count the distinct terminals with a history entry for a month; and list a subscription's active
 * terminals by id. History entries belong to the terminal and are saved and removed with it.
 */
package org.cyberix.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;

import lombok.Getter;
import lombok.Setter;

/**
 * A terminal of a subscription, known by up to five serial numbers (and its serial number), with
 * one history entry per month it was rated for.
 */
@Getter
@Setter
@Entity
@Table(name = "ing_terminal")
@NamedQueries({
        // The same value is tested against every serial number column, so the query can return
        // more than one row when the number appears on different terminals; callers must allow for
        // that.
        @NamedQuery(name = "Terminal.getTerminalBySerialNumber", query = "SELECT t FROM Terminal t WHERE t.serialNumber = :serialNumber"
                + " OR t.serialNumber1 = :serialNumber OR t.serialNumber2 = :serialNumber OR t.serialNumber3 = :serialNumber"
                + " OR t.serialNumber4 = :serialNumber OR t.serialNumber5 = :serialNumber"),
        @NamedQuery(name = "Terminal.getTerminalsBySerialNumberList", query = "SELECT t FROM Terminal t WHERE " + Terminal.IN_LIST),
        @NamedQuery(name = "Terminal.getTerminalsBySerialNumberAndNotThisSubscription", query = "SELECT t FROM Terminal t"
                + " WHERE t.subscription.code <> :subscriptionCode AND (" + Terminal.IN_LIST + ")"),
        @NamedQuery(name = "Terminal.countDecomissionedBySubscriptionAndPeriod", query = "SELECT t FROM Terminal t"
                + " WHERE t.subscription = :subscription AND t.decommissioningDate >= :start AND t.decommissioningDate < :end"),
        @NamedQuery(name = "Terminal.getCountTerminalsBySubscriptionAndPeriod", query = "SELECT count(DISTINCT t) FROM Terminal t"
                + " JOIN t.terminalHistoryList h WHERE t.subscription = :subscription AND h.month = :month"),
        @NamedQuery(name = "Terminal.getFirstActiveTerminalBySubscription", query = "SELECT t FROM Terminal t"
                + " WHERE t.subscription = :subscription AND t.decommissioningDate IS NULL ORDER BY t.id") })
public class Terminal extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Shared by the list queries: the one :serialNumberList parameter is tested against each of
    // the six columns, so a single binding serves all of them. Being a static final built only
    // from literals, it is a compile-time constant, which the annotation strings need to
    // concatenate it.
    static final String IN_LIST = "t.serialNumber IN (:serialNumberList) OR t.serialNumber1 IN (:serialNumberList)"
            + " OR t.serialNumber2 IN (:serialNumberList) OR t.serialNumber3 IN (:serialNumberList)"
            + " OR t.serialNumber4 IN (:serialNumberList) OR t.serialNumber5 IN (:serialNumberList)";

    @ManyToOne
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(name = "serial_number")
    private String serialNumber;
    @Column(name = "serial_number1")
    private String serialNumber1;
    @Column(name = "serial_number2")
    private String serialNumber2;
    @Column(name = "serial_number3")
    private String serialNumber3;
    @Column(name = "serial_number4")
    private String serialNumber4;
    @Column(name = "serial_number5")
    private String serialNumber5;

    @Column(name = "type")
    private String type;

    @Column(name = "version")
    private Integer version;

    @Column(name = "counter_activation")
    private Long counterActivation;

    @Column(name = "counter_reference")
    private Long counterReference;

    @Column(name = "comment_text")
    private String commentText;

    @Temporal(TemporalType.DATE)
    @Column(name = "gi_date")
    private Date giDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_active_period")
    private Date lastActivePeriod;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "recognizing_date")
    private Date recognizingDate;

    // Null while the terminal is active: the first-active query selects on null, and
    // DecommissioningService refuses a terminal whose date is already set.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "decommissioning_date")
    private Date decommissioningDate;

    // The terminal owns its history: with cascade ALL, entries added here are persisted with the
    // terminal, and orphan removal deletes an entry dropped from the list. As the inverse side,
    // the link is stored through each entry's own terminal field, which the TerminalHistory
    // constructor sets. The list starts empty, so a new terminal can take entries without a null
    // check.
    @OneToMany(mappedBy = "terminal", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<TerminalHistory> terminalHistoryList = new ArrayList<>();
}
