package org.cyberix.service.admin.impl;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.admin.Seller;
import org.cyberix.service.base.PersistenceService;

/** Stands in for the platform: the persistence of sellers. */
@Stateless
public class SellerService extends PersistenceService<Seller> {

    /** The fetch list only names relations to load; they load on access within the command. */
    public Seller findByCode(String code, List<String> fetchFields) {
        return findByCode(code);
    }
}
