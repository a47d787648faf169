/*
 * Gives the REDIS connector's checkpoint as the latest checkpoint stored for the job, which the
 * base class's getLatestCheckpoint looks up by job id.
 */
package com.redis.connect.pipeline.checkpoint.impl;

import com.redis.connect.dto.JobPipelineStageDTO;

import java.util.Map;

public class RedisCheckpointReader extends CheckpointReader {

    public RedisCheckpointReader(String jobId, String jobType, String sourceDatabaseType, JobPipelineStageDTO jobPipelineStage) throws Exception {
        super(jobId, jobType, sourceDatabaseType, jobPipelineStage);
    }

    @Override
    public Map<String, String> getCheckpoint() {
        return getLatestCheckpoint(jobId);
    }
}
