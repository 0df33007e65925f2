package org.cyberix.dto.automation;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/** One price condition of a product: the price attribute name, its price and currency. */
@Setter
@Getter
@ToString
public class PriceCondDTO {

    private String name;
    /**
     * A boxed Double, so it is null when no price is sent.
     */
    private Double price;
    private String currencyServices;
}
