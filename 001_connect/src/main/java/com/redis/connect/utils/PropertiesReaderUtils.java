package com.redis.connect.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the build's properties shipped in the jar and properties files from the file system.
 */
public enum PropertiesReaderUtils {
    INSTANCE;

    /**
     * pom.properties is filtered by Maven at build time, so it holds the build's revision.
     */
    public Properties readPOMProperties() throws IOException {
        try (InputStream inputStream = PropertiesReaderUtils.class.getClassLoader().getResourceAsStream("pom.properties")) {
            if (inputStream == null) {
                throw new IOException("pom.properties was not found on the classpath");
            }
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        }
    }

    public Properties loadPropertiesFile(String path) throws IOException {
        try (InputStream inputStream = new FileInputStream(path)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties;
        }
    }
}
