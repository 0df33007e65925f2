package org.cyberix.service.billing.impl;

import javax.ejb.Stateless;

import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.service.base.PersistenceService;

/** Stands in for the platform: the persistence of attribute instances. */
@Stateless
public class AttributeInstanceService extends PersistenceService<AttributeInstance> {
}
