package org.cyberix.commons.utils;

/** Stands in for the platform: its string helpers. */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for a text of blanks. */
    public static boolean isBlank(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }
}
