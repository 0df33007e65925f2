package org.cyberix.commons.utils;

import java.io.File;
import java.nio.file.Paths;

import org.cyberix.host.Platform;

/** Stands in for the platform: its settings; a provider's folder lives under the data folder. */
public class ParamBean {

    public String getChrootDir(String provider) {
        File dir = Paths.get(Platform.dataDir(), "providers", provider).toFile();
        dir.mkdirs();
        return dir.getPath();
    }
}
