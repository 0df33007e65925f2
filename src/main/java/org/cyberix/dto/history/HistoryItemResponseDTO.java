/*
 * Carries one history entry: a status date, processed and rejected item counts, the billing
 * account and subscription codes, and a type string. Each setter is written by hand and returns
 * this, so values can be chained while the response is built.
 */
package org.cyberix.dto.history;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Data
@FieldDefaults( level = AccessLevel.PRIVATE )
public class HistoryItemResponseDTO {

    private Date statusDate;
    private Long nbrItemProcessed;
    private Long nbrItemRejected;
    private String billingAccountCode;
    private String subscriptionCode;
    private String type;

    public HistoryItemResponseDTO setStatusDate(Date statusDate) {
        this.statusDate = statusDate;
        return this;
    }

    public HistoryItemResponseDTO setNbrItemProcessed(Long nbrItemProcessed) {
        this.nbrItemProcessed = nbrItemProcessed;
        return this;
    }

    public HistoryItemResponseDTO setNbrItemRejected(Long nbrItemRejected) {
        this.nbrItemRejected = nbrItemRejected;
        return this;
    }

    public HistoryItemResponseDTO setBillingAccountCode(String billingAccountCode) {
        this.billingAccountCode = billingAccountCode;
        return this;
    }

    public HistoryItemResponseDTO setSubscriptionCode(String subscriptionCode) {
        this.subscriptionCode = subscriptionCode;
        return this;
    }

    public HistoryItemResponseDTO setType(String type) {
        this.type = type;
        return this;
    }
}
