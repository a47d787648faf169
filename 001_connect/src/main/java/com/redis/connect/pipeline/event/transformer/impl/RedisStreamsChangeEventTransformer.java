package com.redis.connect.pipeline.event.transformer.impl;

import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.event.strategy.domain.impl.DomainStrategy;
import com.redis.connect.pipeline.event.strategy.sequence.impl.TimeSequenceStrategy;

import io.lettuce.core.StreamMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a stream entry in MessageBrokerDomainStrategy's layout into a change event. vars holds the
 * producer's time-sequence strategy and the stream key.
 */
public class RedisStreamsChangeEventTransformer extends BaseChangeEventTransformer<StreamMessage<String, String>> {

  public RedisStreamsChangeEventTransformer(String jobId, JobSourceDTO jobSourceDTO) {
    super(jobId, jobSourceDTO);
  }

  /**
   * One field per stream, so the checkpoint hash keeps the last entry id of every stream.
   */
  @Override
  protected void addCustomCheckpointAttributes(Map<String, String> checkPoint, StreamMessage<String, String> message, Object[] vars) {
    checkPoint.put(message.getStream(), message.getId());
  }

  @Override
  protected TimeSequenceStrategy getTimeSequenceStrategy(Object[] vars) {
    return (TimeSequenceStrategy) vars[0];
  }

  @Override
  protected String getTableLookupName(Object[] vars) {
    return (String) vars[1];
  }

  /**
   * An entry without op is invalid: the job stops with this message, the entry id being the
   * checkpoint to save to skip it.
   */
  @Override
  protected char getOperation(StreamMessage<String, String> message) throws ValidationException {
    String operation = message.getBody().get(DomainStrategy.MESSAGE_BODY_OPERATION);
    if (operation == null || operation.isEmpty()) {
      throw new ValidationException("Entry " + message.getId() + " of stream " + message.getStream() + " has no " + DomainStrategy.MESSAGE_BODY_OPERATION);
    }
    return operation.charAt(0);
  }

  /**
   * The values become Strings (JSON text for non-text values), as the Redis sink writes them with
   * a String codec.
   */
  @Override
  protected boolean transformChangeEvent(ChangeEventDTO changeEvent, StreamMessage<String, String> message, JobSourceDTO.Table table, String tableName, char operation) throws Exception {
    Map<String, Object> values = new HashMap<>();
    String fields = message.getBody().get(DomainStrategy.MESSAGE_BODY_FIELDS);
    if (fields != null) {
      objectMapper.readTree(fields).fields().forEachRemaining(f -> values.put(f.getKey(), f.getValue().isTextual() ? f.getValue().asText() : f.getValue().toString()));
    }
    changeEvent.setKey(message.getBody().get(DomainStrategy.MESSAGE_BODY_KEY));
    changeEvent.setOperation(String.valueOf(operation));
    changeEvent.setSchemaAndTableName(tableName);
    changeEvent.setValues(values);
    return true;
  }
}
