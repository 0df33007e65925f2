package org.cyberix.model.billing;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a country a seller trades in. */
@Entity
@Table(name = "billing_trading_country")
@Getter
@Setter
public class TradingCountry extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "country_code")
    private String countryCode;
}
