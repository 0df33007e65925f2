package org.cyberix.api.account;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.service.admin.impl.SellerService;

/**
 * Stands in for the platform: creates or updates a customer, its customer account, billing account
 * and user account, all under the customer code, for a seller and a billing cycle that must exist.
 */
@Stateless
public class AccountHierarchyApi extends BaseApi {

    @Inject
    private SellerService sellerService;

    public void createOrUpdate(AccountHierarchyDto postData) {
        Seller seller = sellerService.findByCode(postData.getSellerCode());
        if (seller == null) {
            throw new EntityDoesNotExistsException(Seller.class, postData.getSellerCode());
        }
        BillingCycle billingCycle = find(BillingCycle.class, postData.getBillingCycleCode());
        if (billingCycle == null) {
            throw new EntityDoesNotExistsException(BillingCycle.class, postData.getBillingCycleCode());
        }
        String code = postData.getCustomerCode();

        Customer customer = findOrNew(Customer.class, code);
        customer.setSeller(seller);
        customer.setCustomerCategoryCode(postData.getCustomerCategoryCode());
        customer.setTitleCode(postData.getTitleCode());
        customer.setLastName(postData.getLastName());
        save(customer);

        CustomerAccount customerAccount = findOrNew(CustomerAccount.class, code);
        customerAccount.setCustomer(customer);
        customerAccount.setCurrencyCode(postData.getCurrencyCode());
        save(customerAccount);

        BillingAccount billingAccount = findOrNew(BillingAccount.class, code);
        billingAccount.setCustomerAccount(customerAccount);
        billingAccount.setBillingCycle(billingCycle);
        billingAccount.setCountryCode(postData.getCountryCode());
        billingAccount.setLanguageCode(postData.getLanguageCode());
        billingAccount.setEmail(postData.getEmail());
        billingAccount.setTaxCategoryCode(postData.getTaxCategoryCode());
        save(billingAccount);

        UserAccount userAccount = findOrNew(UserAccount.class, code);
        userAccount.setBillingAccount(billingAccount);
        save(userAccount);
    }

    private EntityManager em() {
        return sellerService.getEntityManager();
    }

    private <T extends BaseEntity> T find(Class<T> type, String code) {
        return em().createQuery("from " + type.getSimpleName() + " where code = :code", type)
                .setParameter("code", code).getResultStream().findFirst().orElse(null);
    }

    private <T extends BaseEntity> T findOrNew(Class<T> type, String code) {
        T entity = find(type, code);
        if (entity == null) {
            try {
                entity = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            entity.setCode(code);
        }
        return entity;
    }

    private void save(BaseEntity entity) {
        if (entity.isTransient()) {
            em().persist(entity);
        }
    }
}
