/*
 * Holds the settings every change event queue shares, copied once from a builder into final
 * fields. A caller creates ChangeEventQueueBuilder with a job id and a strategy name, may call any
 * of the chained setters, and calls build(), which hands the builder to the constructor of the
 * subclass that matches the strategy. Any option that is not set keeps the builder's default.
 */
package com.redis.connect.pipeline.event.queue.impl;

import java.time.Duration;
import java.util.Map;

/**
 * A job's change event queue, built by ChangeEventQueueProvider with ChangeEventQueueBuilder. The
 * strategy picks the subclass that build() returns.
 */
public abstract class ChangeEventQueue {

    /**
     * The builder matches strategy names to these constants exactly and case-sensitively.
     */
    public enum STRATEGY { IN_MEMORY, REDIS_STREAMS }

    protected final String jobId;
    protected final boolean queuePersistenceEnabled;
    protected final Duration pollInterval;
    protected final int maxBatchSize;
    protected final int maxQueueSize;
    protected final boolean waitEnabled;
    protected final int waitTimeout;
    protected final int partitions;
    /**
     * The queue keeps the builder's map reference, and it is null unless offsetMap was set.
     */
    protected final Map<String, String> offsetMap;

    /**
     * Protected, so queues are made only through build() or a subclass.
     */
    protected ChangeEventQueue(ChangeEventQueueBuilder builder) {
        this.jobId = builder.jobId;
        this.queuePersistenceEnabled = builder.queuePersistenceEnabled;
        this.pollInterval = builder.pollInterval;
        this.maxBatchSize = builder.maxBatchSize;
        this.maxQueueSize = builder.maxQueueSize;
        this.waitEnabled = builder.waitEnabled;
        this.waitTimeout = builder.waitTimeout;
        this.partitions = builder.partitions;
        this.offsetMap = builder.offsetMap;
    }

    public static class ChangeEventQueueBuilder {

        private final String jobId;
        private final STRATEGY strategy;
        private boolean queuePersistenceEnabled;
        /**
         * Defaults: a 500 ms poll interval, batches of 500, a queue of 10000, a wait timeout of
         * 1000 and one partition; persistence and waiting start as false.
         */
        private Duration pollInterval = Duration.ofMillis(500);
        private int maxBatchSize = 500;
        private int maxQueueSize = 10000;
        private boolean waitEnabled;
        private int waitTimeout = 1000;
        private int partitions = 1;
        private Map<String, String> offsetMap;

        /**
         * An unknown strategy name throws IllegalArgumentException.
         */
        public ChangeEventQueueBuilder(String jobId, String strategy) {
            this.jobId = jobId;
            // A null strategy makes valueOf throw NullPointerException.
            this.strategy = STRATEGY.valueOf(strategy);
        }

        public ChangeEventQueueBuilder queuePersistenceEnabled(boolean queuePersistenceEnabled) {
            this.queuePersistenceEnabled = queuePersistenceEnabled;
            return this;
        }

        public ChangeEventQueueBuilder pollInterval(Duration pollInterval) {
            this.pollInterval = pollInterval;
            return this;
        }

        public ChangeEventQueueBuilder maxBatchSize(int maxBatchSize) {
            this.maxBatchSize = maxBatchSize;
            return this;
        }

        public ChangeEventQueueBuilder maxQueueSize(int maxQueueSize) {
            this.maxQueueSize = maxQueueSize;
            return this;
        }

        public ChangeEventQueueBuilder waitEnabled(boolean waitEnabled) {
            this.waitEnabled = waitEnabled;
            return this;
        }

        public ChangeEventQueueBuilder waitTimeout(int waitTimeout) {
            this.waitTimeout = waitTimeout;
            return this;
        }

        public ChangeEventQueueBuilder partitions(int partitions) {
            this.partitions = partitions;
            return this;
        }

        public ChangeEventQueueBuilder offsetMap(Map<String, String> offsetMap) {
            this.offsetMap = offsetMap;
            return this;
        }

        public ChangeEventQueue build() {
            // Any strategy other than IN_MEMORY builds the streams queue; with two constants, that
            // is REDIS_STREAMS. A setter called twice keeps its last value, and a builder that
            // builds again passes the same offsetMap to the new queue.
            return strategy == STRATEGY.IN_MEMORY ? new InMemoryChangeEventQueue(this) : new RedisStreamsChangeEventQueue(this);
        }
    }
}
