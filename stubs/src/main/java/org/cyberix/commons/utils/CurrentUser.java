package org.cyberix.commons.utils;

import org.cyberix.host.Platform;

/** Stands in for the platform: the user the call runs for, and his provider. */
public class CurrentUser {

    public String getProviderCode() {
        return Platform.providerCode();
    }
}
