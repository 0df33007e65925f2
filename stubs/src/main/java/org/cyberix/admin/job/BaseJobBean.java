package org.cyberix.admin.job;

import java.io.Serializable;

import org.cyberix.model.jobs.JobInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stands in for the platform: the base of job beans, a logger and the job instance's values. */
public abstract class BaseJobBean implements Serializable {

    private static final long serialVersionUID = 1L;

    protected transient Logger log = LoggerFactory.getLogger(getClass());

    /** The run's parameter, else the job instance's custom field value, else the default. */
    protected Object getParamOrCFValue(JobInstance jobInstance, String code, Object defaultValue) {
        Object value = jobInstance.getParamValue(code) != null ? jobInstance.getParamValue(code) : jobInstance.getCfValue(code);
        return value != null ? value : defaultValue;
    }

    protected Object getParamOrCFValue(JobInstance jobInstance, String code) {
        return getParamOrCFValue(jobInstance, code, null);
    }
}
