package org.cyberix.dto.automation;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** One product of a subscription, identified by its product code and command post. */
@Setter
@Getter
@ToString
public class ServiceDTO {

    private String product;
    private String commandPost;
    private String hwCode;
    /**
     * Boxed, so it may be null; unboxing it in a condition would throw NullPointerException.
     */
    private Boolean isSelfdeclaration;
    private Double salesPriceHW;
    private String currencySalesPriceHW;
    private String refuseStatus;
    private Integer quantity;
    private List<PriceCondDTO> priceCond;
}
