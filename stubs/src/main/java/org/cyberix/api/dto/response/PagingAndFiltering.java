package org.cyberix.api.dto.response;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: the filters of a listing (field name to value). */
@Getter
@Setter
public class PagingAndFiltering {
    private Map<String, Object> filters;
}
