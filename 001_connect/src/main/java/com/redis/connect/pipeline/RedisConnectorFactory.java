/*
 * One class serves four plug-in interfaces for the REDIS connector, and each getInstance overload,
 * told apart by its parameters, builds a new object from the job's ids and settings on every call.
 * getType reports the connector name, and contains tells whether a stage name is the single stage
 * handler offered here.
 */
package com.redis.connect.pipeline;

import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.pipeline.checkpoint.CheckpointReaderFactory;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;
import com.redis.connect.pipeline.checkpoint.impl.RedisCheckpointReader;
import com.redis.connect.pipeline.event.handler.ChangeEventHandler;
import com.redis.connect.pipeline.event.handler.ChangeEventHandlerFactory;
import com.redis.connect.pipeline.event.handler.impl.RedisHashSinkHandler;
import com.redis.connect.pipeline.event.transformer.ChangeEventTransformer;
import com.redis.connect.pipeline.event.transformer.ChangeEventTransformerFactory;
import com.redis.connect.pipeline.event.transformer.impl.RedisStreamsChangeEventTransformer;
import com.redis.connect.pipeline.producer.JobProducer;
import com.redis.connect.pipeline.producer.JobProducerFactory;
import com.redis.connect.pipeline.producer.stream.impl.RedisStreamsJobProducer;

/**
 * The REDIS connector's plug-ins (ServiceLoader): stream producer, transformer and checkpoint
 * reader for a REDIS_STREAMS_MESSAGE_BROKER source, and the REDIS_HASH_SINK stage handler.
 */
public class RedisConnectorFactory implements JobProducerFactory, ChangeEventTransformerFactory, CheckpointReaderFactory, ChangeEventHandlerFactory {

    @Override
    public JobProducer getInstance(String jobId, String jobType, String jobName, JobSourceDTO jobSourceDTO, int partitions) {
        // partitions goes to the producer so that it publishes only the keys of its own partition.
        return new RedisStreamsJobProducer(jobSourceDTO, jobId, jobType, partitions);
    }

    @Override
    public ChangeEventTransformer getInstance(String jobId, String type, JobSourceDTO jobSourceDTO) {
        // The transformer needs only the job id and source settings; the time-sequence strategy
        // and the stream name reach it with each event.
        return new RedisStreamsChangeEventTransformer(jobId, jobSourceDTO);
    }

    @Override
    public CheckpointReader getInstance(String jobId, String jobType, String sourceDatabaseType, JobPipelineStageDTO jobPipelineStage) throws Exception {
        return new RedisCheckpointReader(jobId, jobType, sourceDatabaseType, jobPipelineStage);
    }

    @Override
    public ChangeEventHandler getInstance(String jobId, String jobType, JobPipelineStageDTO jobPipelineStage) throws Exception {
        // The stage name is not checked here; contains is what matches REDIS_HASH_SINK.
        return new RedisHashSinkHandler(jobId, jobType, jobPipelineStage);
    }

    @Override
    public boolean contains(String stageName) {
        // The match is exact and case-sensitive, and a null stageName gives false.
        return RedisHashSinkHandler.TYPE_REDIS_HASH_SINK.equals(stageName);
    }

    @Override
    public String getType() {
        // The enum constant's name, "REDIS".
        return ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name();
    }
}
