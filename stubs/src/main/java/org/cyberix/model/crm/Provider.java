package org.cyberix.model.crm;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

/** Stands in for the platform: the provider (tenant) and its custom field values. */
@Entity
@Table(name = "crm_provider")
public class Provider extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
