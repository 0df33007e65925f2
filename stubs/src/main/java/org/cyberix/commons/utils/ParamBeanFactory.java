package org.cyberix.commons.utils;

/** Stands in for the platform: hands out the ParamBean. */
public class ParamBeanFactory {

    public ParamBean getInstance() {
        return new ParamBean();
    }
}
