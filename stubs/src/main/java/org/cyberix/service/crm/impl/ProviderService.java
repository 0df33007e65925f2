package org.cyberix.service.crm.impl;

import javax.ejb.Stateless;

import org.cyberix.model.crm.Provider;
import org.cyberix.service.base.PersistenceService;

/** Stands in for the platform: the provider the commands run for, recorded on first use. */
@Stateless
public class ProviderService extends PersistenceService<Provider> {

    public Provider getProvider() {
        Provider provider = findByCode(currentUser.getProviderCode());
        if (provider == null) {
            provider = new Provider();
            provider.setCode(currentUser.getProviderCode());
            create(provider);
        }
        return provider;
    }
}
