/*
 * Writes change events to Redis hashes, one key per event, and the configured domain strategy
 * turns each event into its field values.
 */
package com.redis.connect.pipeline.event.handler.impl;

import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.pipeline.event.strategy.domain.impl.DomainStrategy;

/**
 * Stage REDIS_HASH_SINK: C and U write the event's values to the hash at its key, D removes it.
 */
public class RedisHashSinkHandler extends BaseEventHandler {

	public static final String TYPE_REDIS_HASH_SINK = "REDIS_HASH_SINK";

	public RedisHashSinkHandler(String jobId, String jobType, JobPipelineStageDTO jobPipelineStage) throws Exception {
		super(jobId, jobType, jobPipelineStage, true);
		// The strategy comes from the domain.strategy entry of the stage database's custom
		// configuration and is set once, when the handler is built.
		setDomainStrategy(new DomainStrategy.DomainStrategyBuilder(jobPipelineStage.getDatabase().getCustomConfiguration().get("domain.strategy")).build());
	}

	@Override
	protected void save(ChangeEventDTO changeEvent, String key) throws Exception {
		// HSET adds or overwrites only the event's fields, so fields already in the hash and not
		// in the event are kept.
		getRedisCommands().hset(key, getDomainStrategy().getValuesAsMap(changeEvent, key));
	}

	@Override
	protected void delete(ChangeEventDTO changeEvent, String key) {
		// UNLINK removes the whole hash, not single fields.
		getRedisCommands().unlink(key);
	}

	@Override
	public void validateEventHandler() {
	}
}
