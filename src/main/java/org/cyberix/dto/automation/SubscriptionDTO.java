package org.cyberix.dto.automation;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One subscription of an account request. Its sales document is the subscription code, so two
 * entries with the same sales document are the same subscription.
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class SubscriptionDTO {

    /**
     * Only salesDoc takes part in equals and hashCode, so a HashSet keeps one entry per salesDoc
     * even when other fields differ.
     */
    @EqualsAndHashCode.Include
    private String salesDoc;
    private String offer;
    private String billingCycle;
    private List<ServiceDTO> services;
    private String externalReference;
    private String trackerName;
    private String contractCode;
    private String poNumber;
    private Integer contractDuration;
    private Double invoiceSplit;
    private Double annualRate;
}
