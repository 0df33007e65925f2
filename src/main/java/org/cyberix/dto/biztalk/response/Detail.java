/*
 * One Biztalk detail entry; Jackson maps the JSON key "Message" onto message.
 */
package org.cyberix.dto.biztalk.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Data
public class Detail {

    @JsonProperty("Message")
    public String message;

}
