/*
 * One amount line of a revenue event: a unit price and a quantity.
 */
package org.cyberix.dto.recognizerevenue;

import lombok.Data;

@Data
public class RecognizeRevenueEventAmountRequestDTO {

    private Double unitPrice;
    private Long quantity;
}
