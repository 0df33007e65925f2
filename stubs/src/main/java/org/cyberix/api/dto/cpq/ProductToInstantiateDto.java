package org.cyberix.api.dto.cpq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a product to instantiate, with its quantity and attribute values. */
@Getter
@Setter
public class ProductToInstantiateDto {

    private String productCode;
    private BigDecimal quantity;
    private List<OrderAttributeDto> attributeInstances = new ArrayList<>();
}
