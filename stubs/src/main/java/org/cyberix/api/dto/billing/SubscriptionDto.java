package org.cyberix.api.dto.billing;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a subscription payload, its offer, billing cycle and user account by code. */
@Getter
@Setter
public class SubscriptionDto {

    private String code;
    private String userAccount;
    private String offerTemplate;
    private String billingCycle;
    private Date subscriptionDate;
}
