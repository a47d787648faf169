/*
 * Pluggable factory that makes a ChangeEventHandler for a pipeline stage; getType names it, and
 * contains answers for a given expression string.
 */
package com.redis.connect.pipeline.event.handler;

import com.redis.connect.dto.JobPipelineStageDTO;

public interface ChangeEventHandlerFactory {

    ChangeEventHandler getInstance(String jobId, String jobType, JobPipelineStageDTO jobPipelineStage) throws Exception;

    String getType();

    boolean contains(String expression);
}
