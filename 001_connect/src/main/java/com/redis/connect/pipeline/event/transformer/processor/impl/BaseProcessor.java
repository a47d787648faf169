/*
 * Abstract base for change-event processors that take a ChangeEventDTO plus an Object argument. It
 * stores the job id, type and JobDTO given at construction, together with a shared logger, and
 * leaves accept, init and destroy to subclasses.
 */
package com.redis.connect.pipeline.event.transformer.processor.impl;

import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.pipeline.event.transformer.processor.ChangeEventProcessor;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseProcessor implements ChangeEventProcessor<ChangeEventDTO, Object> {

    protected static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");
    /**
     * Identifies the running JVM through its runtime MXBean name.
     */
    protected final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    protected JobDTO job;
    protected String jobId;
    protected String jobType;

    public BaseProcessor(String jobId, String jobType, JobDTO job) {
        this.jobId = jobId;
        this.jobType = jobType;
        this.job = job;
    }
}
