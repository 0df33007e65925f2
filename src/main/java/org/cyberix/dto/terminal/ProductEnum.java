package org.cyberix.dto.terminal;

import java.util.Arrays;

import org.cyberix.exception.IngenicoBusinessException;

/**
 * Products a terminal report may be sent for, with their self-declaration flag.
 */
public enum ProductEnum {
    SLM_SERVER(false), SELF_DECLARATION(true);

    private final Boolean selfDeclaration;

    ProductEnum(Boolean selfDeclaration) {
        this.selfDeclaration = selfDeclaration;
    }

    /** The self-declaration flag of the product named (case ignored). */
    public static Boolean getValue(String product) {
        // Matching ignores case, so "slm_server" returns false. A null or unknown name throws
        // IngenicoBusinessException with the name inserted.
        return Arrays.stream(values()).filter(p -> p.name().equalsIgnoreCase(product)).findFirst()
                .orElseThrow(() -> new IngenicoBusinessException("Unknown product {}", new String[]{product})).selfDeclaration;
    }
}
