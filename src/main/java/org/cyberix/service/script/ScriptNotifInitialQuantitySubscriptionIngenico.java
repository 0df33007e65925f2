/*
 * Handles a subscription event using the first service instance found for the subscription. It
 * records that instance's quantity once in the subscription's CF_SI_INITIAL_QUANTITY field, and
 * derives the remaining-opening amount once from that stored quantity and the ZA01 attribute. It
 * then zeroes the instance's quantity and saves the instance. The initial quantity must be stored
 * before the remaining amount is computed, because the calculation reads it back from the
 * subscription. A subscription with no service instances ends in a BusinessException.
 */
package org.cyberix.service.script;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;

public class ScriptNotifInitialQuantitySubscriptionIngenico extends Script {
    CustomFieldInstanceService customFieldInstanceService = (CustomFieldInstanceService) getServiceInterface("CustomFieldInstanceService");
    ServiceInstanceService serviceInstanceService = (ServiceInstanceService) getServiceInterface("ServiceInstanceService");
    SubscriptionService subscriptionService = (SubscriptionService) getServiceInterface("SubscriptionService");
    final String CF_SUB_REMAINING_OPENING_OF_THE_PERIOD = "CF_SUB_REMAINING_OPENING_OF_THE_PERIOD";


    @Override
    public void execute(Map<String, Object> methodContext) throws BusinessException {
        System.out.println(methodContext);
        Subscription subscription = (Subscription) methodContext.get(Script.CONTEXT_ENTITY);
        // get the service instances of the subscription
        final List<ServiceInstance> services = serviceInstanceService.findBySubscription(subscription);
        if (services != null && !services.isEmpty()) {
            // Only the first instance in the returned list is used; any others are left untouched.
            ServiceInstance serviceInstance = services.get(0);

            // Null means the quantity has not been captured yet. Once the field is set, later runs
            // keep the first value instead of capturing the quantity that is already zero.
            Long cfValue = (Long) subscription.getCfValue("CF_SI_INITIAL_QUANTITY");

            if (cfValue == null) {
                subscription.setCfValue("CF_SI_INITIAL_QUANTITY", serviceInstance.getQuantity().longValue());
                serviceInstance.setQuantity(BigDecimal.valueOf(0));
            }

            Double cfValueRemaining = (Double) customFieldInstanceService.getCFValue(subscription, CF_SUB_REMAINING_OPENING_OF_THE_PERIOD);

            // The remaining amount is set only while the subscription has no value yet. It is
            // initial quantity × 36 × unit amount, e.g. 2 × 36 × 10.0 = 720.0.
            if (cfValueRemaining == null) {
                String attributeCode = "ZA01";
                Optional<AttributeInstance> attributeInstance = serviceInstance.getAttributeInstances()
                        .stream().filter(qt -> qt.getAttribute().getCode().equals(attributeCode)).findFirst();

                // With no ZA01 attribute the unit amount is 0.0, so the remaining amount is 0.0.
                Double unitAmount =  attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0.0d;
                customFieldInstanceService.setCFValue(subscription, CF_SUB_REMAINING_OPENING_OF_THE_PERIOD,
                        (Long) subscription.getCfValue("CF_SI_INITIAL_QUANTITY") * 36 * unitAmount);
            }
            // Runs on every event, not only the first, so the saved instance always ends with
            // quantity 0.
            serviceInstance.setQuantity(BigDecimal.valueOf(0));
            System.out.println("before save");
            serviceInstanceService.update(serviceInstance);
            System.out.println("after save");

            return;

        }
        throw new BusinessException("No service found for subscription with code : " + subscription.getCode());
    }

}
