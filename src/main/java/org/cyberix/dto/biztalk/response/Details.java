/*
 * Biztalk detail list; Jackson maps the JSON key "Detail" onto a list of Detail entries.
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
public class Details {

    @JsonProperty("Detail")
    public List<Detail> detail;

}
