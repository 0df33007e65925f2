package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a product instantiated on a subscription, with its quantity and attributes. */
@Entity
@Table(name = "billing_service_instance")
@NamedQuery(name = "ServiceInstance.findBySubscriptionIdLoadAttributes",
        query = "select distinct si from ServiceInstance si left join fetch si.attributeInstances where si.subscription.id = :subscriptionId")
@Getter
@Setter
public class ServiceInstance extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(name = "quantity")
    private BigDecimal quantity;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private InstanceStatusEnum status;

    @Column(name = "status_date")
    private Date statusDate;

    @OneToMany(mappedBy = "serviceInstance", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<AttributeInstance> attributeInstances = new ArrayList<>();
}
