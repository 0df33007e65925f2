/*
 * Reacts to a service instance event. When the instance code is PR_SELF_DECLARATION, it marks the
 * billing account as self-declared. It sets the subscription's remaining-opening amount once, from
 * this instance's quantity and ZA01 attribute. The first time it sees the instance, it stores the
 * quantity in the instance's own CF_SI_INITIAL_QUANTITY field and resets the quantity to zero. The
 * remaining amount is computed before the quantity is zeroed, because it reads the live quantity.
 */
package org.cyberix.service.script;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Optional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;

public class ScriptNotifServiceInstanceIngenico extends Script {
    private static final String CF_BA_IS_SELF = "CF_BA_IS_SELF";
    private static final String CF_SUB_REMAINING_OPENING_OF_THE_PERIOD = "CF_SUB_REMAINING_OPENING_OF_THE_PERIOD";
    BillingAccountService billingAccountService = (BillingAccountService) getServiceInterface("BillingAccountService");
    ServiceInstanceService serviceInstanceService = (ServiceInstanceService) getServiceInterface("ServiceInstanceService");
    CustomFieldInstanceService customFieldInstanceService = (CustomFieldInstanceService) getServiceInterface("CustomFieldInstanceService");


    @Override
    public void execute(Map<String, Object> methodContext) throws BusinessException {
        ServiceInstance serviceInstance = (ServiceInstance) methodContext.get(Script.CONTEXT_ENTITY);
        Subscription subscription = serviceInstance.getSubscription();
        BillingAccount billingAccount = serviceInstance.getSubscription().getUserAccount().getBillingAccount();

        if (serviceInstance.getCode().equals("PR_SELF_DECLARATION")) {

            // Only this branch writes the flag, and it only ever sets it to true.
            customFieldInstanceService.setCFValue(billingAccount, CF_BA_IS_SELF, true);

            billingAccountService.updateNoCheck(billingAccount);

        }

        Double cfValueRemaining = (Double) customFieldInstanceService.getCFValue(subscription, CF_SUB_REMAINING_OPENING_OF_THE_PERIOD);

        if (cfValueRemaining == null) {
            Optional<AttributeInstance> attributeInstance = serviceInstance.getAttributeInstances()
                    .stream().filter(qt -> qt.getAttribute().getCode().equals("ZA01")).findFirst();

            // With no ZA01 attribute the unit amount is 0.0. Example: quantity 3 and amount 5.0
            // give 3 × 36 × 5.0 = 540.0. longValue drops any fraction of the quantity, so 2.7
            // counts as 2.
            double unitAmount =  attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0.0d;
            customFieldInstanceService.setCFValue(subscription, CF_SUB_REMAINING_OPENING_OF_THE_PERIOD,
                     serviceInstance.getQuantity().longValue() * 36 * unitAmount );
        }


        Long cfValue = (Long) customFieldInstanceService.getCFValue(
                serviceInstance, "CF_SI_INITIAL_QUANTITY");

            // The quantity is stored and zeroed only once. Later events find the stored value and
            // leave the current quantity alone, and the instance is not saved again here.
            if (null == cfValue){

            customFieldInstanceService.setCFValue(serviceInstance,"CF_SI_INITIAL_QUANTITY",serviceInstance.getQuantity().longValue());
            serviceInstance.setQuantity(BigDecimal.valueOf(0) );

            serviceInstanceService.updateNoCheck(serviceInstance);
        }

    }
}
