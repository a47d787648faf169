/*
 * Discovers ConnectionProvider implementations with Java's ServiceLoader once, when the INSTANCE
 * singleton is first initialized, and indexes them by getType() for lookup; getInstanceByType
 * returns null for an unregistered type.
 */
package com.redis.connect.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public enum ConnectionFactoryProvider {
    INSTANCE;

    private Map<String, ConnectionProvider> connectionFactoryMap;

    ConnectionFactoryProvider() {
        this.connectionFactoryMap = new HashMap<>();
        ServiceLoader<ConnectionProvider> connectionProviderFactories = ServiceLoader.load(ConnectionProvider.class);
        for (ConnectionProvider connectionProvider : connectionProviderFactories) {
            // A later provider that reports the same type replaces an earlier one in the map.
            connectionFactoryMap.put(connectionProvider.getType(), connectionProvider);
        }
    }

    public ConnectionProvider getInstanceByType(String type) {
        return connectionFactoryMap.get(type);
    }
}
