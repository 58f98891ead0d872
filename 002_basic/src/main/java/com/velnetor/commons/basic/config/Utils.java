/*
 * Builds a MapConfig from a properties file or stream by loading it into Properties and handing it
 * to the MapConfig constructor, which fires no change event.
 */
package com.velnetor.commons.basic.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class Utils {
    private Utils() {
    }

    static MapConfig fromPropertiesFile(Manager manager, File file) throws IOException {
        // try-with-resources closes the file even when load throws IOException.
        try (InputStream is = new FileInputStream(file)) {
            return fromPropertiesStream(manager, is);
        }
    }

    static MapConfig fromPropertiesStream(Manager manager, InputStream inputStream) throws IOException {
        Properties properties = new Properties();
        properties.load(inputStream);
        return new MapConfig(manager, properties);
    }
}
