package org.cyberix.service.billing.impl;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.base.PersistenceService;

/** Stands in for the platform: the persistence and life cycle of service instances. */
@Stateless
public class ServiceInstanceService extends PersistenceService<ServiceInstance> {

    public List<ServiceInstance> findBySubscription(Subscription subscription) {
        return getEntityManager()
                .createQuery("from ServiceInstance where subscription = :subscription order by id", ServiceInstance.class)
                .setParameter("subscription", subscription).getResultList();
    }

    public void serviceSuspension(ServiceInstance serviceInstance, Date suspensionDate) {
        serviceInstance.setStatus(InstanceStatusEnum.SUSPENDED);
        serviceInstance.setStatusDate(suspensionDate);
        update(serviceInstance);
    }
}
