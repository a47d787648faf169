/*
 * Base and factory for strategies that stamp change events with a source transaction time and a
 * sequence number that orders events sharing the same time. Subclasses keep the last time and
 * sequence in the protected fields: calculateSequence updates them from an incoming time, and
 * populateChangeEventWithTimeSequence copies them onto the event. Most subclasses also write them
 * into the event's checkpoint map. The builder collects job id, checkpoint reader, queue depth and
 * partition count, and passes each subclass only what it uses.
 */
package com.redis.connect.pipeline.event.strategy.sequence.impl;

import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;

public abstract class TimeSequenceStrategy {

    /**
     * These serve as the checkpoint map keys written for events and are also the keys that
     * checkpoint recovery reads back.
     */
    public static final String TIMESTAMP = "src:tx:time";
    public static final String SEQUENCE_ID = "src:tx:seq";
    protected String jobId;
    /**
     * Of the shown subclasses, only the pass-through strategy sets this to true.
     */
    private boolean passThroughStrategy;
    protected long lastSourceTxTime = 0;
    protected long lastSourceTxSequence = 0;

    public TimeSequenceStrategy(String jobId, boolean passThroughStrategy) {
        this.jobId = jobId;
        this.passThroughStrategy = passThroughStrategy;
    }

    public abstract void calculateSequence(long sourceTxTime);

    public abstract void populateChangeEventWithTimeSequence(ChangeEventDTO changeEvent);

    public boolean isPassThroughStrategy() {
        return passThroughStrategy;
    }

    /**
     * These setters let a caller supply source values directly; the pass-through strategy relies
     * on them.
     */
    public void setLastSourceTxTime(long lastSourceTxTime) {
        this.lastSourceTxTime = lastSourceTxTime;
    }

    public void setLastSourceTxSequence(long lastSourceTxSequence) {
        this.lastSourceTxSequence = lastSourceTxSequence;
    }

    public enum STRATEGY {
        INITIAL_LOAD,
        LRU,
        NO,
        PASS_THROUGH,
        SEQUENTIAL;
    }

    public static class TimeSequenceStrategyBuilder {

        private final String jobId;
        private final String strategy;

        private CheckpointReader checkpointReader;

        /**
         * Read only by the LRU strategy and stays 0 unless set; the LRU strategy needs at least 1.
         */
        private int maxQueueDepth;

        private int partitions;

        public TimeSequenceStrategyBuilder(String jobId, String strategy) {
            this.strategy = strategy;
            this.jobId = jobId;
        }

        public TimeSequenceStrategyBuilder checkpointReader(CheckpointReader checkpointReader) {
            this.checkpointReader = checkpointReader;
            return this;
        }

        public TimeSequenceStrategyBuilder maxQueueDepth(int maxQueueDepth) {
            this.maxQueueDepth = maxQueueDepth;
            return this;
        }

        public TimeSequenceStrategyBuilder partitions(int partitions) {
            this.partitions = partitions;
            return this;
        }

        /**
         * Matches enum names case-sensitively; a null or unknown name yields
         * NoTimeSequenceStrategy. The sequential and LRU strategies read checkpoints inside their
         * constructors, so the reader, depth and partitions must be set before build.
         */
        public TimeSequenceStrategy build() {
            if (STRATEGY.INITIAL_LOAD.name().equals(strategy)) {
                return new InitialLoadTimeSequenceStrategy(this.jobId);
            } else if (STRATEGY.SEQUENTIAL.name().equals(strategy)) {
                return new SequentialTimeSequenceStrategy(this.jobId, this.checkpointReader);
            } else if (STRATEGY.LRU.name().equals(strategy)) {
                return new LeastRecentlyUsedTimeSequenceStrategy(this.jobId, this.checkpointReader, this.maxQueueDepth, this.partitions);
            } else if (STRATEGY.PASS_THROUGH.name().equals(strategy)) {
                return new PassThroughTimeSequenceStrategy(this.jobId);
            } else {
                return new NoTimeSequenceStrategy(this.jobId);
            }
        }
    }

}
