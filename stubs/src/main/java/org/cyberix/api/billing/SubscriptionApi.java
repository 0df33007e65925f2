package org.cyberix.api.billing;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.cpq.AttributeService;
import org.hibernate.Hibernate;

/**
 * Stands in for the platform: creates subscriptions, instantiates products on them as service
 * instances, activates them and applies one-shot charges (recorded as wallet operations).
 */
@Stateless
public class SubscriptionApi extends BaseApi {

    @Inject
    private SubscriptionService subscriptionService;

    @Inject
    private UserAccountService userAccountService;

    @Inject
    private ServiceInstanceService serviceInstanceService;

    @Inject
    private AttributeService attributeService;

    /** Creates the subscription only; its products are instantiated by instanciateProduct. */
    public Subscription create(SubscriptionDto postData) {
        Subscription subscription = new Subscription();
        subscription.setCode(postData.getCode());
        subscription.setUserAccount(required(UserAccount.class, userAccountService.findByCode(postData.getUserAccount()), postData.getUserAccount()));
        subscription.setOffer(required(OfferTemplate.class, find(OfferTemplate.class, postData.getOfferTemplate()), postData.getOfferTemplate()));
        subscription.setBillingCycle(required(BillingCycle.class, find(BillingCycle.class, postData.getBillingCycle()), postData.getBillingCycle()));
        subscription.setSubscriptionDate(postData.getSubscriptionDate());
        subscription.setStatus(InstanceStatusEnum.INACTIVE);
        subscriptionService.create(subscription);
        return subscription;
    }

    public void instanciateProduct(String subscriptionCode, List<ProductToInstantiateDto> products) {
        Subscription subscription = findSubscription(subscriptionCode);
        // Loaded before adding, so a lazy list does not queue the additions and show them twice.
        Hibernate.initialize(subscription.getServiceInstances());
        for (ProductToInstantiateDto product : products) {
            ServiceInstance serviceInstance = new ServiceInstance();
            serviceInstance.setCode(product.getProductCode());
            serviceInstance.setSubscription(subscription);
            serviceInstance.setQuantity(product.getQuantity());
            serviceInstance.setStatus(InstanceStatusEnum.INACTIVE);
            for (OrderAttributeDto value : product.getAttributeInstances()) {
                if (value.getOrderAttributeCode() == null) {
                    continue;
                }
                AttributeInstance attributeInstance = new AttributeInstance();
                attributeInstance.setAttribute(required(Attribute.class, attributeService.findByCode(value.getOrderAttributeCode()), value.getOrderAttributeCode()));
                attributeInstance.setServiceInstance(serviceInstance);
                attributeInstance.setStringValue(value.getStringValue());
                attributeInstance.setDoubleValue(value.getDoubleValue());
                serviceInstance.getAttributeInstances().add(attributeInstance);
            }
            serviceInstanceService.create(serviceInstance);
            subscription.getServiceInstances().add(serviceInstance);
        }
    }

    /** Activates the subscription and its inactive service instances. */
    public void activateSubscription(String subscriptionCode, Date activationDate) {
        Subscription subscription = findSubscription(subscriptionCode);
        subscription.setStatus(InstanceStatusEnum.ACTIVE);
        for (ServiceInstance serviceInstance : subscription.getServiceInstances()) {
            if (serviceInstance.getStatus() == null || serviceInstance.getStatus() == InstanceStatusEnum.INACTIVE) {
                serviceInstance.setStatus(InstanceStatusEnum.ACTIVE);
                serviceInstance.setStatusDate(activationDate);
            }
        }
    }

    public void applyOneShotChargeInstance(ApplyOneShotChargeInstanceRequestDto postData) {
        WalletOperation walletOperation = new WalletOperation();
        walletOperation.setCode(postData.getOneShotCharge());
        walletOperation.setSubscription(findSubscription(postData.getSubscription()));
        walletOperation.setQuantity(postData.getQuantity());
        walletOperation.setAmountWithoutTax(postData.getAmountWithoutTax());
        walletOperation.setAmountWithTax(postData.getAmountWithTax());
        walletOperation.setOperationDate(postData.getOperationDate() == null ? new Date() : postData.getOperationDate());
        subscriptionService.getEntityManager().persist(walletOperation);
    }

    private Subscription findSubscription(String code) {
        return required(Subscription.class, subscriptionService.findByCode(code), code);
    }

    private <T extends BaseEntity> T find(Class<T> type, String code) {
        return subscriptionService.getEntityManager().createQuery("from " + type.getSimpleName() + " where code = :code", type)
                .setParameter("code", code).getResultStream().findFirst().orElse(null);
    }

    private static <T> T required(Class<T> type, T entity, String code) {
        if (entity == null) {
            throw new EntityDoesNotExistsException(type, code);
        }
        return entity;
    }
}
