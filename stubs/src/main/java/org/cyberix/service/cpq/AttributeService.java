package org.cyberix.service.cpq;

import javax.ejb.Stateless;

import org.cyberix.model.cpq.Attribute;
import org.cyberix.service.base.PersistenceService;

/** Stands in for the platform: the persistence of attributes. */
@Stateless
public class AttributeService extends PersistenceService<Attribute> {
}
