package org.cyberix.model.cpq.commercial;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.cpq.Attribute;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: the value of an attribute on a commercial order. */
@Entity
@Table(name = "cpq_order_attribute")
@Getter
@Setter
public class OrderAttribute extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "attribute_id")
    private Attribute attribute;

    @Column(name = "string_value")
    private String stringValue;

    @Column(name = "double_value")
    private Double doubleValue;

    @Column(name = "date_value")
    private Date dateValue;

    @Column(name = "boolean_value")
    private Boolean booleanValue;
}
