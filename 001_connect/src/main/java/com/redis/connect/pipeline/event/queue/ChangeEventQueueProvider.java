/*
 * Keeps one change-event queue per job id in a process-wide enum singleton. The two build methods
 * create a builder for the in-memory or Redis Streams strategy, apply optional tuning values from
 * a string configuration map, build the queue, and register it under the job id before returning
 * it with its concrete type. Callers later fetch the queue with getInstance and drop it with
 * remove. Building again for the same job id replaces the registered queue.
 */
package com.redis.connect.pipeline.event.queue;

import com.redis.connect.pipeline.event.queue.impl.ChangeEventQueue;
import com.redis.connect.pipeline.event.queue.impl.InMemoryChangeEventQueue;
import com.redis.connect.pipeline.event.queue.impl.RedisStreamsChangeEventQueue;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum ChangeEventQueueProvider {

    INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");
    private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    /**
     * Plain HashMap keyed by job id, holding at most one queue per job; the latest build wins.
     */
    private Map<String, ChangeEventQueue> changeEventQueueMap = new HashMap<>();

    /**
     * Returns null for a job id with no registered queue, including after remove.
     */
    public ChangeEventQueue getInstance(String jobId) {
        return changeEventQueueMap.get(jobId);
    }

    /**
     * Only keys present in customConfiguration override the builder, and absent keys leave its
     * defaults. Numeric values go through Long.parseLong or Integer.parseInt, so a non-numeric
     * string throws NumberFormatException before any queue is built. Boolean.parseBoolean turns
     * any value other than "true" (ignoring case) into false.
     */
    public InMemoryChangeEventQueue buildInMemoryChangeEventQueue(String jobId, Map<String,String> customConfiguration) {

        ChangeEventQueue.ChangeEventQueueBuilder builder = new ChangeEventQueue.ChangeEventQueueBuilder(jobId, ChangeEventQueue.STRATEGY.IN_MEMORY.name());

        if(customConfiguration.containsKey("queue.persistence.enabled")) {
            builder.queuePersistenceEnabled(Boolean.parseBoolean(customConfiguration.get("queue.persistence.enabled")));
        }
       
        if(customConfiguration.containsKey("poll.interval.ms")) {
            // Example: poll.interval.ms = "250" gives Duration.ofMillis(250).
            builder.pollInterval(Duration.ofMillis(Long.parseLong(customConfiguration.get("poll.interval.ms"))));
        }

        if(customConfiguration.containsKey("max.batch.size")) {
            builder.maxBatchSize(Integer.parseInt(customConfiguration.get("max.batch.size")));
        }

        if(customConfiguration.containsKey("max.queue.size")) {
            builder.maxQueueSize(Integer.parseInt(customConfiguration.get("max.queue.size")));
        }

        if(customConfiguration.containsKey("queue.persistence.wait.enabled")) {
            builder.waitEnabled(Boolean.parseBoolean(customConfiguration.get("queue.persistence.wait.enabled")));
        }

        if(customConfiguration.containsKey("queue.persistence.wait.timeout")) {
            builder.waitTimeout(Integer.parseInt(customConfiguration.get("queue.persistence.wait.timeout")));
        }

        // The cast relies on build() returning the in-memory type for the IN_MEMORY strategy; any
        // other type would throw ClassCastException, and nothing would be registered.
        InMemoryChangeEventQueue changeEventQueue = (InMemoryChangeEventQueue) builder.build();

        changeEventQueueMap.put(jobId, changeEventQueue);

        return changeEventQueue;
    }

    /**
     * Unlike the in-memory variant, partitions and offsetMap are always set and
     * queue.persistence.enabled is not read; the other keys are parsed the same way.
     */
    public RedisStreamsChangeEventQueue buildRedisStreamsChangeEventQueue(String jobId, int partitions, Map<String,String> offsetMap, Map<String,String> customConfiguration) {

        ChangeEventQueue.ChangeEventQueueBuilder builder = new ChangeEventQueue.ChangeEventQueueBuilder(jobId, ChangeEventQueue.STRATEGY.REDIS_STREAMS.name());

        builder.partitions(partitions);
        builder.offsetMap(offsetMap);

        if(customConfiguration.containsKey("poll.interval.ms")) {
            builder.pollInterval(Duration.ofMillis(Long.parseLong(customConfiguration.get("poll.interval.ms"))));
        }

        if(customConfiguration.containsKey("max.batch.size")) {
            builder.maxBatchSize(Integer.parseInt(customConfiguration.get("max.batch.size")));
        }

        if(customConfiguration.containsKey("max.queue.size")) {
            builder.maxQueueSize(Integer.parseInt(customConfiguration.get("max.queue.size")));
        }

        if(customConfiguration.containsKey("queue.persistence.wait.enabled")) {
            builder.waitEnabled(Boolean.parseBoolean(customConfiguration.get("queue.persistence.wait.enabled")));
        }

        if(customConfiguration.containsKey("queue.persistence.wait.timeout")) {
            builder.waitTimeout(Integer.parseInt(customConfiguration.get("queue.persistence.wait.timeout")));
        }

        RedisStreamsChangeEventQueue changeEventQueue = (RedisStreamsChangeEventQueue) builder.build();

        changeEventQueueMap.put(jobId, changeEventQueue);

        return changeEventQueue;
    }

    /**
     * Removing an unknown job id is not an error and only logs at info level.
     */
    public void remove(String jobId) {
        if(changeEventQueueMap.containsKey(jobId)) {
            changeEventQueueMap.remove(jobId);
        } else {
            LOGGER.info("Instance: {} JobId: {} failed to remove changed data event queue reference from its local cache", instanceId, jobId);
        }
    }
    
}
