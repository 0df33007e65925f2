package org.cyberix.model.jobs;

import java.util.HashMap;
import java.util.Map;

/** Stands in for the platform: a job run's configuration, its custom field values by code. */
public class JobInstance {

    private final Map<String, Object> cfValues = new HashMap<>();

    public Object getCfValue(String code) {
        return cfValues.get(code);
    }

    public void setCfValue(String code, Object value) {
        cfValues.put(code, value);
    }
}
