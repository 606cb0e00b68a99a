package org.mockserver.configuration;

/**
 * Settings, read from system properties.
 */
public class Configuration {

    /**
     * Unset means true; any value other than "true", ignoring case, means false.
     */
    public boolean useNativeTransport() {
        return Boolean.parseBoolean(System.getProperty("useNativeTransport", "true"));
    }
}
