package org.cyberix.api.dto.billing;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.cpq.ProductToInstantiateDto;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a subscription payload with the products to instantiate on it. */
@Getter
@Setter
public class SubscriptionAndProductsToInstantiateDto extends SubscriptionDto {

    private List<ProductToInstantiateDto> productToInstantiateDto = new ArrayList<>();
}
