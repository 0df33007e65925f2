package org.cyberix.enumeration;

/**
 * Offers a terminal is counted for, by the code of their service.
 */
public enum Offer {
    /**
     * The values are service codes that match the product keys in Constantes.
     */
    SELF_DECLARATION("PR_SELF_DECLARATION"), SLM_SERVER("PR_SLM_SERVER");

    private final String value;

    Offer(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
