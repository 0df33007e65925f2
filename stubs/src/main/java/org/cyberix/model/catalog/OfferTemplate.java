package org.cyberix.model.catalog;

import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

/** Stands in for the platform: an offer of the catalog, known by its code. */
@Entity
@Table(name = "cat_offer_template")
public class OfferTemplate extends BaseEntity {

    private static final long serialVersionUID = 1L;
}
