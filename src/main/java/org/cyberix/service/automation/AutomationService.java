package org.cyberix.service.automation;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.billing.SubscriptionApi;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.mapper.AutomationMapper;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.billing.impl.UserAccountService;

@Stateless
public class AutomationService {

    @Inject
    private UserAccountService userAccountService;

    @Inject
    private SubscriptionApi subscriptionApi;

    /**
     * The hierarchy shares one code: the payer's description goes on the customer account, the
     * bill-to's on the billing account and the sold-to's on the user account.
     */
    public void setDescriptions(AccountDTO accountDTO) {
        // No update call follows, so the descriptions are stored only if the returned accounts are
        // managed in the current transaction.
        UserAccount userAccount = userAccountService.findByCode(AutomationMapper.buildAccountCode(accountDTO));
        userAccount.setDescription(accountDTO.getDescriptionSoldTo());
        BillingAccount billingAccount = userAccount.getBillingAccount();
        billingAccount.setDescription(accountDTO.getDescriptionBillTo());
        // The customer account is reached through the billing account, so all three levels must
        // exist.
        billingAccount.getCustomerAccount().setDescription(accountDTO.getDescriptionPayer());
    }

    /** Instantiates the requested products, with their attributes, on the new subscription. */
    public void instantiateProducts(Subscription subscription, SubscriptionAndProductsToInstantiateDto postData) {
        // Only the product list of postData is passed on.
        subscriptionApi.instanciateProduct(subscription.getCode(), postData.getProductToInstantiateDto());
    }
}
