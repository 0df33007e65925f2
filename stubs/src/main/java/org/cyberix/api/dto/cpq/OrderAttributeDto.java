package org.cyberix.api.dto.cpq;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: the value of one attribute, by attribute code. */
@Getter
@Setter
public class OrderAttributeDto {

    private String orderAttributeCode;
    private String stringValue;
    private Double doubleValue;
    private Date dateValue;
    private Boolean booleanValue;
}
