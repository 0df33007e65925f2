package org.cyberix.api.dto.account;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a customer, customer account, billing account and user account in one payload. */
@Getter
@Setter
public class AccountHierarchyDto {

    private String customerCode;
    private String customerCategoryCode;
    private String sellerCode;
    private String currencyCode;
    private String countryCode;
    private String titleCode;
    private String lastName;
    private String billingCycleCode;
    private String languageCode;
    private String email;
    private Boolean usePrefix;
    private String taxCategoryCode;
}
