/*
 * Reads change events from the Redis streams named by the job's tables and passes each one to the
 * job pipeline. init sets the retry policy and the time-sequence strategy, and
 * startSourceConnection opens the source connection, fills offsets from the checkpoint when they
 * are empty and sets the state to STARTED. After that, poll reads a batch and moves offsets
 * forward, prePublishProcess filters entries by partition key, and publish hands each entry on.
 * stopSourceConnection sets STOPPED before closing the job's cached connection and client.
 */
package com.redis.connect.pipeline.producer.stream.impl;

import com.redis.connect.connection.impl.RedisConnectionProvider;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.pipeline.event.strategy.domain.impl.DomainStrategy;
import com.redis.connect.pipeline.event.strategy.sequence.impl.TimeSequenceStrategy;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.lettucemod.api.StatefulRedisModulesConnection;
import com.redis.lettucemod.api.sync.RedisModulesCommands;

import io.lettuce.core.StreamMessage;
import io.lettuce.core.XReadArgs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * REDIS_STREAMS_MESSAGE_BROKER source: each table name is a Redis stream of change events in
 * MessageBrokerDomainStrategy's layout, read with XREAD from the last entry id of each stream.
 */
public class RedisStreamsJobProducer extends BaseStreamJobProducer<StreamMessage<String, String>> {

  /**
   * Last read entry id per stream, resumed from the checkpoint ("0-0" reads a stream from its start).
   */
  private final Map<String, String> offsets = new HashMap<>();
  /**
   * Set again by every startSourceConnection; null before the first one.
   */
  private RedisModulesCommands<String, String> redisCommands;

  public RedisStreamsJobProducer(JobSourceDTO jobSourceDTO, String jobId, String jobType, int partitions) {
    super(jobSourceDTO, jobId, jobType, partitions);
    // Its own provider, so the source client is not the job's cached target client
    this.connectionProvider = new RedisConnectionProvider();
  }

  @Override
  public void init() throws Exception {
    super.init();
    retryPolicy = initializeRetryPolicy(Exception.class);
    // PASS_THROUGH when the source enables its transaction time sequence, else NO.
    timeSequenceStrategy = new TimeSequenceStrategy.TimeSequenceStrategyBuilder(jobId, jobSourceDTO.isSourceTransactionTimeSequenceEnabled()
        ? TimeSequenceStrategy.STRATEGY.PASS_THROUGH.name() : TimeSequenceStrategy.STRATEGY.NO.name()).build();
  }

  @Override
  public void startSourceConnection() throws Exception {
    super.startSourceConnection();
    redisCommands = connect().sync();
    // Offsets are filled only while empty, so restarting this producer resumes where poll stopped
    // rather than at the older checkpoint.
    if (offsets.isEmpty()) {
      Map<String, String> checkpoint = jobPipeline.getCheckpointReader().getCheckpoint();
      for (String stream : jobSourceDTO.getTables().keySet()) {
        // A stream with no checkpoint field, or no checkpoint at all, starts at "0-0" and is read
        // from its first entry.
        offsets.put(stream, checkpoint == null ? "0-0" : checkpoint.getOrDefault(stream, "0-0"));
      }
    }
    // STARTED is set only after the connection and offsets exist.
    state.set(State.STARTED);
  }

  @Override
  public void stopSourceConnection(boolean bypassJobPipelineFromQuiesce) throws Exception {
    // The state reads STOPPED before the base stop and the close run.
    state.set(State.STOPPED);
    super.stopSourceConnection(bypassJobPipelineFromQuiesce);
    closeConnection();
  }

  @Override
  public void cleanSourceDatabase() {
    // the streams belong to their writers
  }

  @Override
  public void validateSourceConfiguration() throws Exception {
    validateSourceConnection();
  }

  @Override
  public void validateSourceConnection() throws Exception {
    // The connection is opened only as a test and closed in every case; a failure to connect still
    // propagates after the close.
    try {
      connect();
    } finally {
      closeConnection();
    }
  }

  @SuppressWarnings("unchecked")
  private StatefulRedisModulesConnection<String, String> connect() throws Exception {
    return (StatefulRedisModulesConnection<String, String>) connectionProvider.getConnection(jobId, jobType, jobId,
        CredentialsUtils.CONNECTION_TYPE.SOURCE.name(), jobSourceDTO.getDatabase());
  }

  private void closeConnection() {
    ((RedisConnectionProvider) connectionProvider).closeCachedConnections(jobId);
    ((RedisConnectionProvider) connectionProvider).shutdownCachedRedisClient(jobId);
  }

  @Override
  @SuppressWarnings("unchecked")
  protected List<StreamMessage<String, String>> poll() {
    // A single XREAD covers every stream, with COUNT applied per stream and no blocking; offsets
    // {a: 5-0, b: 0-0}, for example, return a's entries after 5-0 and b's from its start.
    List<StreamMessage<String, String>> messages = redisCommands.xread(XReadArgs.Builder.count(jobSourceDTO.getBatchSize()),
        offsets.entrySet().stream().map(o -> XReadArgs.StreamOffset.from(o.getKey(), o.getValue())).toArray(XReadArgs.StreamOffset[]::new));
    for (StreamMessage<String, String> message : messages) {
      // Each stream's entries come in id order, so the last put leaves that stream's newest id as
      // its next offset.
      offsets.put(message.getStream(), message.getId());
    }
    return messages;
  }

  @Override
  protected boolean prePublishProcess(StreamMessage<String, String> message) {
    // Inverts isCorrectPartition for the entry's key, so the result is true only for keys outside
    // this producer's partition.
    return !isCorrectPartition(getSourceKey(message));
  }

  @Override
  protected void publish(StreamMessage<String, String> message) throws Exception {
    // the transformer reads the strategy and the table lookup name (the stream) from these
    jobPipeline.publish(message, timeSequenceStrategy, message.getStream());
  }

  @Override
  protected boolean postPublishProcess(int publishedBatchedEventsCounter) {
    // No follow-up is needed after a publish, so this returns true unconditionally.
    return true;
  }

  @Override
  protected void endOfBatchProcess(int publishedBatchedEventsCounter) {
  }

  @Override
  protected String getSourceKey(StreamMessage<String, String> message) {
    // The key field written by the stream's producer, or null if the entry has none.
    return message.getBody().get(DomainStrategy.MESSAGE_BODY_KEY);
  }

  @Override
  protected long getSourceTxTime(StreamMessage<String, String> message) {
    // NumberUtils.toLong gives 0 for a missing or non-numeric value instead of throwing.
    return NumberUtils.toLong(message.getBody().get(DomainStrategy.MESSAGE_BODY_SOURCE_TX_TIME));
  }

  @Override
  protected long getSourceTxSequence(StreamMessage<String, String> message) {
    // Like the time, a missing or non-numeric sequence reads as 0.
    return NumberUtils.toLong(message.getBody().get(DomainStrategy.MESSAGE_BODY_SOURCE_TX_SEQ));
  }
}
