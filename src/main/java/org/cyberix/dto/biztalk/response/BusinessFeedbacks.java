/*
 * Wrapper whose "BusinessFeedback" key holds the array, so the JSON nests as BusinessFeedbacks,
 * then BusinessFeedback, then the entries.
 */
package org.cyberix.dto.biztalk.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Data
public class BusinessFeedbacks {

    @JsonProperty("BusinessFeedback")
    public List<BusinessFeedback> businessFeedback;

}
