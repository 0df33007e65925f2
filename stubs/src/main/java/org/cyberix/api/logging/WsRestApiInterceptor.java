package org.cyberix.api.logging;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stands in for the platform: logs each REST call, then runs it. */
public class WsRestApiInterceptor {

    private static final Logger log = LoggerFactory.getLogger(WsRestApiInterceptor.class);

    @AroundInvoke
    public Object aroundInvoke(InvocationContext context) throws Exception {
        log.debug("REST call {}.{}", context.getMethod().getDeclaringClass().getSimpleName(), context.getMethod().getName());
        return context.proceed();
    }
}
