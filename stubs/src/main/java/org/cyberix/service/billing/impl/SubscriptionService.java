package org.cyberix.service.billing.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Subscription;
import org.cyberix.service.base.PersistenceService;

/** Stands in for the platform: the persistence of subscriptions. */
@Stateless
public class SubscriptionService extends PersistenceService<Subscription> {

    /** The fetch list only names relations to load; they load on access within the command. */
    public Subscription findByCode(String code, List<String> fetchFields) {
        return findByCode(code);
    }
}
