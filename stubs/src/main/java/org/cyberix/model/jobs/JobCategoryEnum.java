package org.cyberix.model.jobs;

/** Stands in for the platform: a job category. */
public interface JobCategoryEnum {
}
