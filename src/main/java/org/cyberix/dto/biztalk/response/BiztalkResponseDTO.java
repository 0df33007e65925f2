/*
 * Maps a JSON response body whose capitalized keys hold a global status string and a business
 * feedback wrapper.
 */
package org.cyberix.dto.biztalk.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Data
public class BiztalkResponseDTO {

    @JsonProperty("GlobalStatus")
    public String globalStatus;
    @JsonProperty("BusinessFeedbacks")
    public BusinessFeedbacks businessFeedbacks;

}
