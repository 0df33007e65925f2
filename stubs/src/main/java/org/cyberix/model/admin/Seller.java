package org.cyberix.model.admin;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.TradingCountry;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a seller and its trading country. */
@Entity
@Table(name = "crm_seller")
@Getter
@Setter
public class Seller extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "trading_country_id")
    private TradingCountry tradingCountry;
}
