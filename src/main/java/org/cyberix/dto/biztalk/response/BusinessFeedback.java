/*
 * One feedback entry from the response list, pairing an external and an internal reference with
 * its details object, bound from capitalized JSON keys.
 */
package org.cyberix.dto.biztalk.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Data
public class BusinessFeedback {

    @JsonProperty("ExternalReference")
    public String externalReference;
    @JsonProperty("InternalReference")
    public String internalReference;
    @JsonProperty("Details")
    public Details details;

}
