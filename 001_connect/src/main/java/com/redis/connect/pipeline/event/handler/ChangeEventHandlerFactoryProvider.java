/*
 * Loads every ChangeEventHandlerFactory through ServiceLoader once, when the singleton is first
 * touched, and maps each by its getType string for lookup.
 */
package com.redis.connect.pipeline.event.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public enum ChangeEventHandlerFactoryProvider {
    INSTANCE;

    private Map<String, ChangeEventHandlerFactory> changeEventHandlerFactoryMap = new HashMap<>();

    ChangeEventHandlerFactoryProvider() {
        ServiceLoader<ChangeEventHandlerFactory> changeEventHandlerFactories = ServiceLoader.load(ChangeEventHandlerFactory.class);
        for (ChangeEventHandlerFactory changeEventHandlerFactory : changeEventHandlerFactories) {
            // A later factory with the same type replaces the earlier one.
            changeEventHandlerFactoryMap.put(changeEventHandlerFactory.getType(), changeEventHandlerFactory);
        }
    }

    public ChangeEventHandlerFactory getChangeEventHandlerFactory(String type) {
        // Returns null for a type that no loaded factory reported.
        return changeEventHandlerFactoryMap.get(type);
    }
}
