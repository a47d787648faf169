/*
 * Finds every CheckpointReaderFactory on the classpath through ServiceLoader once, when the enum
 * singleton is first used, and hands each out by the type string it reports.
 */
package com.redis.connect.pipeline.checkpoint;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public enum CheckpointReaderFactoryProvider {
    INSTANCE;

    private Map<String, CheckpointReaderFactory> checkpointFactoryMap = new HashMap<>();

    CheckpointReaderFactoryProvider() {
        ServiceLoader<CheckpointReaderFactory> checkpointFactories = ServiceLoader.load(CheckpointReaderFactory.class);
        for (CheckpointReaderFactory checkpointReaderFactory : checkpointFactories) {
            // If two factories report the same type, only the one loaded last stays in the map.
            checkpointFactoryMap.put(checkpointReaderFactory.getType(), checkpointReaderFactory);
        }
    }

    public CheckpointReaderFactory getCheckpointFactory(String type) {
        // Returns null for a type that no loaded factory reported.
        return checkpointFactoryMap.get(type);
    }
}
