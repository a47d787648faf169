/*
 * Enum singleton that, when its constant is created, finds every JobProducerFactory visible to
 * ServiceLoader and indexes it by getType. getJobProducerFactory returns the match, or null for an
 * unregistered type.
 */
package com.redis.connect.pipeline.producer;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

public enum JobProducerFactoryProvider {

    INSTANCE;

    private Map<String, JobProducerFactory> jobProducerFactoryMap;
    {
        jobProducerFactoryMap = new HashMap<>();
        ServiceLoader<JobProducerFactory> jobProducerFactories = ServiceLoader.load(JobProducerFactory.class);

        for (JobProducerFactory jobProducerFactory : jobProducerFactories) {
            // If two factories report the same type, the one iterated later replaces the earlier
            // entry.
            jobProducerFactoryMap.put(jobProducerFactory.getType(), jobProducerFactory);
        }
    }

    public JobProducerFactory getJobProducerFactory(String type) {
        return jobProducerFactoryMap.get(type);
    }
}
