package org.cyberix.model.jobs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the platform: a job run's configuration, its custom field values by code, and the
 * parameters a run is launched with.
 */
public class JobInstance {

    private final Map<String, Object> cfValues = new HashMap<>();
    private final Map<String, Object> paramValues = new HashMap<>();

    public Object getCfValue(String code) {
        return cfValues.get(code);
    }

    public void setCfValue(String code, Object value) {
        cfValues.put(code, value);
    }

    public Object getParamValue(String code) {
        return paramValues.get(code);
    }

    public void setParamValue(String code, Object value) {
        paramValues.put(code, value);
    }
}
