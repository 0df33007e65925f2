package org.cyberix.dto;

import java.util.Map;

/** Constants shared by the project's DTOs and validators. */
public final class Constantes {

    /**
     * Every entry below shares this one array, so writing to its element would change it for all
     * offers.
     */
    private static final String[] ZA01 = {"ZA01"};

    /**
     * Offer code, then product code, then the price attribute names a price condition list of
     * that product must hold, each exactly once.
     */
    public static final Map<String, Map<String, String[]>> OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING = Map.of(
            "AXIUM OS", Map.of("PR_SELF_DECLARATION", ZA01, "PR_SLM_SERVER", ZA01),
            "TAAS_002", Map.of("PR_SELF_DECLARATION", ZA01, "PR_SLM_SERVER", ZA01),
            "TAAS_005", Map.of("PR_SELF_DECLARATION", ZA01, "PR_SLM_SERVER", ZA01));

    private Constantes() {
    }
}
