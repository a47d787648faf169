/*
 * Contract for a pluggable factory that builds a CheckpointReader for one job pipeline stage,
 * looked up by the string getType returns.
 */
package com.redis.connect.pipeline.checkpoint;

import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;

public interface CheckpointReaderFactory {

    CheckpointReader getInstance(String jobId, String jobType, String sourceDatabaseType, JobPipelineStageDTO jobPipelineStage) throws Exception;

    String getType();
}
