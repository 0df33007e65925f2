package org.cyberix.service.script;

import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.host.ExampleHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stands in for the platform: the base of scripts, run with a context map. */
public abstract class Script {

    public static final String CONTEXT_ENTITY = "CONTEXT_ENTITY";
    public static final String RESULT_VALUE = "RESULT_VALUE";

    protected Logger log = LoggerFactory.getLogger(getClass());

    /** The CDI bean whose class has this simple name. */
    public Object getServiceInterface(String serviceInterfaceName) {
        return ExampleHost.bean(serviceInterfaceName);
    }

    public void init(Map<String, Object> methodContext) throws BusinessException {
    }

    public abstract void execute(Map<String, Object> methodContext) throws BusinessException;
}
