package org.cyberix.service.cpq.order;

import javax.ejb.Stateless;

/** Stands in for the platform: the commercial order service (injected by the project, not called). */
@Stateless
public class CommercialOrderService {
}
