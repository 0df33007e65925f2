package org.cyberix.model.cpq;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.catalog.OfferTemplate;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: an attribute of the catalog, known by its code, and the offers it belongs to. */
@Entity
@Table(name = "cpq_attribute")
@Getter
@Setter
public class Attribute extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToMany
    @JoinTable(name = "cpq_offer_template_attribute", joinColumns = @JoinColumn(name = "attribute_id"),
            inverseJoinColumns = @JoinColumn(name = "offer_template_id"))
    private List<OfferTemplate> offerTemplateAttribute = new ArrayList<>();
}
