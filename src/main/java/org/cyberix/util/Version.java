/*
 * Exposes build identification strings as static constants.
 */
package org.cyberix.util;

public final class Version {
    /**
     * Literal constants get inlined into callers, so changing one requires recompiling them.
     */
    public final static String build_time   = "2024-10-09T19:57:23Z";
    public static final String appVersion  = "14.1.18-591-3d448d0";
    public static final String buildNumber= "bf09ebdd96e9e090483ac914826cefc897e3fb55";

}
