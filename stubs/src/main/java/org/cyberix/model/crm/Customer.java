package org.cyberix.model.crm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a customer, under a seller. */
@Entity
@Table(name = "crm_customer")
@Getter
@Setter
public class Customer extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @Column(name = "customer_category_code")
    private String customerCategoryCode;

    @Column(name = "title_code")
    private String titleCode;

    @Column(name = "last_name")
    private String lastName;
}
