package org.cyberix.api.dto.account;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a one-shot charge to apply on a subscription. */
@Getter
@Setter
public class ApplyOneShotChargeInstanceRequestDto {

    private String oneShotCharge;
    private String subscription;
    private BigDecimal quantity;
    private Boolean createWallet;
    private BigDecimal amountWithoutTax;
    private BigDecimal amountWithTax;
    private Date operationDate;
}
