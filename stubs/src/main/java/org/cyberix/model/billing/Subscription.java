package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.catalog.OfferTemplate;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a subscription of a user account to an offer, with its service instances. */
@Entity
@Table(name = "billing_subscription")
@Getter
@Setter
public class Subscription extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    @ManyToOne
    @JoinColumn(name = "offer_id")
    private OfferTemplate offer;

    @ManyToOne
    @JoinColumn(name = "billing_cycle_id")
    private BillingCycle billingCycle;

    @Column(name = "subscription_date")
    private Date subscriptionDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private InstanceStatusEnum status;

    @OneToMany(mappedBy = "subscription")
    @OrderBy("id")
    private List<ServiceInstance> serviceInstances = new ArrayList<>();
}
