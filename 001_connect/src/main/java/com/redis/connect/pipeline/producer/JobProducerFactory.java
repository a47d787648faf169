/*
 * Service contract for building JobProducers; getType is the key under which
 * JobProducerFactoryProvider registers each implementation.
 */
package com.redis.connect.pipeline.producer;

import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.exception.ValidationException;

public interface JobProducerFactory {

    JobProducer getInstance(String jobId, String jobType, String jobName, JobSourceDTO jobSourceDTO, int partitions) throws ValidationException;

    String getType();
}
