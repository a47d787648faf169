/*
 * Base for custom pipeline stages: it screens each change event on the Disruptor ring, passes
 * valid ones to the subclass's onEvent and reports progress through the sequence callback. It also
 * maps the Disruptor's start and shutdown hooks to init and shutdown. Invalid events are logged
 * and dropped without reaching the subclass.
 */
package com.redis.connect.pipeline.event.handler.impl;

import com.lmax.disruptor.Sequence;
import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.exception.InvalidChangeEventException;
import com.redis.connect.pipeline.event.handler.ChangeEventHandler;

import java.lang.management.ManagementFactory;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCustomStageHandler implements ChangeEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");
    protected static final Logger LOGGER_PIPELINE = LoggerFactory.getLogger("redis-connect-pipeline");
    private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    private String jobId;
    private String jobType;
    private JobPipelineStageDTO jobPipelineStage;
    private Sequence sequenceCallback;

    protected BaseCustomStageHandler(String jobId, String jobType, JobPipelineStageDTO jobPipelineStage) {
        this.jobId = jobId;
        this.jobType = jobType;
        this.jobPipelineStage = jobPipelineStage;
    }

    @Override
    public void onEvent(ChangeEventDTO changeEvent, long sequence, boolean endOfBatch) throws Exception {
        // A skipped event leaves the sequence callback untouched, and the method returns normally,
        // so no exception reaches the Disruptor.
        if (!changeEvent.isValid()) {
            LOGGER.error("Instance: {} JobId: {} received an invalid change event in Stage: {} which will be ignored. If this does not resolve after a few iterations, manual analysis is recommended", instanceId, jobId, jobPipelineStage.getStageName());
            return;
        }

        try {
            onEvent(changeEvent);

            // Set only after the subclass has finished with the event, so the reported sequence
            // never runs ahead of the work done; setSequenceCallback must have been called before
            // the first event.
            sequenceCallback.set(sequence);
            if (LOGGER_PIPELINE.isDebugEnabled()) {
                // Dependent events are logged before the parent event, each with the parent's
                // sequence and endOfBatch.
                List<ChangeEventDTO> dependentChangeEvents = changeEvent.getDependentChangeEvents();
                if (dependentChangeEvents != null) {
                    for (ChangeEventDTO dependentChangeEvent : dependentChangeEvents) {
                        if (LOGGER_PIPELINE.isDebugEnabled()) {
                            LOGGER_PIPELINE.debug("Instance: {} JobId: {} CUSTOM_STAGE - Key: {} Operation: {} Stage : {} Sequence: {} EndOfBatch: {}", instanceId, jobId, 
                                    dependentChangeEvent.getKey(), dependentChangeEvent.getOperation(), jobPipelineStage.getStageName(), sequence, endOfBatch);
                        }
                    }
                }
                if (LOGGER_PIPELINE.isDebugEnabled()) {
                    LOGGER_PIPELINE.debug("Instance: {} JobId: {} CUSTOM_STAGE - Key: {} Operation: {} Stage : {} Sequence: {} EndOfBatch: {}", instanceId, jobId, 
                            changeEvent.getKey(), changeEvent.getOperation(), jobPipelineStage.getStageName(), sequence, endOfBatch);
                }
            }

        } catch (Exception e) {
            // Any failure is rethrown as InvalidChangeEventException with the cause kept; when the
            // subclass fails, the sequence is not set for this event.
            throw new InvalidChangeEventException(e, "Failed to transform change event in custom stage");
        }
    }

    @Override
    public void setSequenceCallback(Sequence sequence) {
        this.sequenceCallback = sequence;
    }

    @Override
    @SneakyThrows
    public void onStart() {
        init();
    }

    @Override
    @SneakyThrows
    public void onShutdown() {
        shutdown();
    }

    public abstract void onEvent(ChangeEventDTO changeEvent) throws Exception;

    public abstract void init() throws Exception;

    public abstract void shutdown() throws Exception;

    /**
     * Accepts every stage by default; subclasses override it to add checks.
     */
    @Override
    public void validateEventHandler() {
    }
}
