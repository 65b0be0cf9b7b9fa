/*
 * Loads the system partition's build.prop into a Properties snapshot, one read per load() call,
 * and answers lookups from it. PermissionUtils calls load() for each MIUI version check, so each
 * check reads the file again.
 */
package com.raltara.device;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProperties {

    private final Properties properties;

    /**
     * Private, so load() is the only way to get an instance; an unreadable file surfaces as
     * IOException to the caller.
     */
    private BuildProperties() throws IOException {
        properties = new Properties();
        FileInputStream fileInputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build" + "" +
                ".prop"));
        properties.load(fileInputStream);
        fileInputStream.close();
    }

    public String getProperty(String name, String def) {
        return properties.getProperty(name, def);
    }

    public static BuildProperties load() throws IOException {
        return new BuildProperties();
    }
}
