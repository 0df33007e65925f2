package org.cyberix.api;

import javax.inject.Inject;

import org.cyberix.commons.utils.CurrentUser;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;

/** Stands in for the platform: the base of its APIs, with the services they share. */
public abstract class BaseApi {

    @Inject
    protected CustomFieldInstanceService customFieldInstanceService;

    protected ParamBeanFactory paramBeanFactory = new ParamBeanFactory();

    protected CurrentUser currentUser = new CurrentUser();
}
