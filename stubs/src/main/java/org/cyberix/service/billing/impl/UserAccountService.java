package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.UserAccount;
import org.cyberix.service.base.PersistenceService;

/** Stands in for the platform: the persistence of user accounts. */
@Stateless
public class UserAccountService extends PersistenceService<UserAccount> {
}
