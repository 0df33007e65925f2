package org.cyberix.dto.automation;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One account hierarchy request: the sales organisation, the payer, bill-to and sold-to parties
 * with their descriptions, and the subscriptions to create or update under them.
 */
@Setter
@Getter
@ToString
public class AccountDTO {

    private String salesOrg;
    private String companyCode;
    private String payer;
    private String descriptionPayer;
    private String billTo;
    private String descriptionBillTo;
    private String soldTo;
    private String descriptionSoldTo;
    private String currency;
    private String vendor;
    private String descriptionVendor;
    /**
     * Starts as null rather than an empty list, so callers must check before iterating.
     */
    private List<SubscriptionDTO> subscriptions;
}
