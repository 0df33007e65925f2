package org.cyberix.model;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/** Stands in for the platform: the superclass of the project's audited entities. */
@MappedSuperclass
public abstract class AuditableEntity implements Serializable {

    private static final long serialVersionUID = 1L;
}
