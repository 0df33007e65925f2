package org.cyberix.model.jobs;

/** Stands in for the platform: its job categories. */
public enum CyberixJobCategoryEnum implements JobCategoryEnum {
    MEDIATION, REPORTING_QUERY, ACCOUNTING
}
