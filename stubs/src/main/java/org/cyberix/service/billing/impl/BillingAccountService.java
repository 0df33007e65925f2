package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.BillingAccount;
import org.cyberix.service.base.PersistenceService;

/** Stands in for the platform: the persistence of billing accounts. */
@Stateless
public class BillingAccountService extends PersistenceService<BillingAccount> {
}
