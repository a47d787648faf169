/*
 * Abstract base for a pipeline stage handler: the ring buffer hands it each change event, and a
 * subclass writes that event to Redis through save or delete. Invalid events are only counted and
 * logged. Valid events are written either alone, or together with a checkpoint hash, which is
 * either a plain hash or a per-key hash written in one MULTI/EXEC block. After the write the
 * handler can wait for replica acknowledgement and records per-table metrics as Redis metric
 * objects or OpenTelemetry instruments. checkpointLocalCache holds the last written checkpoint per
 * name and is the source for every rollback. The sequence is reported back to the ring buffer at
 * each batch end.
 */
package com.redis.connect.pipeline.event.handler.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lmax.disruptor.Sequence;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.cluster.service.MetricsCollector;
import com.redis.connect.cluster.service.OpenTelemetryProvider;
import com.redis.connect.connection.ConnectionFactoryProvider;
import com.redis.connect.connection.impl.RedisConnectionProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.constants.DomainConstants;
import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.dto.MetricDTO;
import com.redis.connect.exception.RedisTransactionFailureException;
import com.redis.connect.exception.RedisWaitCommandTimeoutException;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;
import com.redis.connect.pipeline.event.handler.ChangeEventHandler;
import com.redis.connect.pipeline.event.strategy.domain.impl.DomainStrategy;
import com.redis.connect.utils.PropertiesReaderUtils;
import com.redis.connect.utils.ServiceUtils;
import com.redis.lettucemod.api.StatefulRedisModulesConnection;
import com.redis.lettucemod.search.SearchResults;

import io.lettuce.core.TransactionResult;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.LongHistogram;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.internal.AttributesMap;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only save and delete. setSequenceCallback must be called before the first
 * end-of-batch event, because onEvent writes to ringBufferSequence then.
 */
public abstract class BaseEventHandler implements ChangeEventHandler, MetricsCollector<MetricDTO> {

	public static final String TYPE_REDIS_STREAMS_SINK = "REDIS_STREAMS_SINK";
	public static final String TYPE_REDIS_STREAMS_MESSAGE_BROKER_SINK = "REDIS_STREAMS_MESSAGE_BROKER";
	/**
	 * Minimum number of replicas that handleWaitCommand must see acknowledge a write for it to
	 * count as replicated.
	 */
	private static final int redisReplicationFactor = 1;
	protected static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");
	private static final Logger LOGGER_PIPELINE = LoggerFactory.getLogger("redis-connect-pipeline");
	/**
	 * The JVM runtime name, put in every log line so that lines from different processes running
	 * the same job can be told apart.
	 */
	protected static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
	/**
	 * Shared mapper, used only to render a rolled-back checkpoint as JSON inside exception
	 * messages.
	 */
	protected static final ObjectMapper mapper = new ObjectMapper();
	private String jobId;
	private String jobName;
	private String jobType;
	private String jobStageKeyPrefix;
	/**
	 * True only for a non-null, non-blank prefix, so a prefix of spaces leaves keys unchanged.
	 */
	private boolean jobStageKeyPrefixEnabled;
	private boolean jobPartitioned;
	/**
	 * Set only for partitioned jobs; for any other job it stays 0 and is never read.
	 */
	private int partitionId;
	private boolean initialLoadJobType;
	private JobPipelineStageDTO jobPipelineStage;
	private DomainStrategy domainStrategy;
	private boolean jobStageRedisSink;
	/**
	 * Stays null when the stage is not a Redis sink, not a checkpoint stage and has no metrics, so
	 * no Redis connection is opened; onShutdown checks for null.
	 */
	private RedisCommandsWrapper redisCommands;
	private Sequence ringBufferSequence;
	/**
	 * Assigned only for checkpoint stages of non-LOAD jobs; in every other case it stays null.
	 */
	private String checkpointName;
	private boolean checkpointStage;
	/**
	 * Mirrors the stage's checkpoint-transactions flag. When set, each key gets its own checkpoint
	 * hash, written in a transaction with the event.
	 */
	private boolean checkpointDistributedByHashSlots;
	private CheckpointReader checkpointReader;
	/**
	 * Maps each checkpoint name to the last checkpoint map that was committed and confirmed.
	 * rollbackCheckpoint restores from it. It is created only when checkpoints are distributed by
	 * hash slot.
	 */
	private Map<String,Map<String,String>> checkpointLocalCache;
	private boolean waitEnabled;
	/**
	 * Milliseconds passed to waitForReplication; set from redis.wait.timeout.
	 */
	private int waitTimeout;
	private boolean waitTimeoutThrowExceptionEnabled;
	private DomainConstants.METRIC_TYPE metricsType;
	private boolean metricsEnabled = false;
	/**
	 * Every metric object created by the three createMetric methods, exposed through
	 * getMetricList. The three maps below keep one object per table (and per operation for
	 * throughput), so that no metric is added twice.
	 */
	private List<MetricDTO> metricList;
	private Map<String,MetricDTO> metricThroughputMap;
	private Map<String,MetricDTO> metricLatencyMap;
	private Map<String,MetricDTO> metricLagMap;
	protected Tracer telemetryTracer;
	protected LongCounter throughput;
	protected LongHistogram latency;
	protected LongHistogram lag;
	protected LongHistogram elapsed;
	protected LongCounter invalid;
	/**
	 * Reusable mutable attribute set, written only on the invalid-event path. Each invalid event
	 * overwrites the same two keys.
	 */
	protected Attributes attributes;
	
	/**
	 * Order matters here: metrics are set up before the Redis wrapper is built, because the
	 * wrapper is given telemetryTracer. Connection failures and malformed wait settings propagate
	 * as exceptions and abort construction.
	 */
	protected BaseEventHandler(String jobId, String jobType, JobPipelineStageDTO jobPipelineStage, boolean jobStageRedisSink) throws Exception {

		this.jobId = jobId;
		this.jobType = jobType;
		this.jobName = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, jobType);
		
		this.jobPipelineStage = jobPipelineStage;
		this.jobStageKeyPrefix = jobPipelineStage.getKeyPrefix();
		this.jobStageKeyPrefixEnabled = jobStageKeyPrefix != null && !jobStageKeyPrefix.isBlank();
		this.jobStageRedisSink = jobStageRedisSink;

		this.jobPartitioned = ServiceUtils.INSTANCE.isJobPartitioned(jobId);
		// Reads the partition id only when the job is partitioned.
		if (isJobPartitioned())
			this.partitionId = ServiceUtils.INSTANCE.getPartitionId(jobId, jobType);
		if (ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType))
			this.initialLoadJobType = true;
		
		// Holds the wait settings read below, so the map must be non-null for any stage that opens
		// a Redis connection or enables metrics.
		Map<String, String> customConfiguration = jobPipelineStage.getDatabase().getCustomConfiguration();
		
		// LOAD jobs never collect metrics, even when the stage asks for them.
		if (!ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType) && jobPipelineStage.isMetricsEnabled()) {
			this.metricsType = JobManagerProvider.INSTANCE.getInstance().getMetricsType();
			String heartbeatQuery = customConfiguration.getOrDefault("heartbeat.action.query", null);
			boolean hasHeartbeat = heartbeatQuery != null;
			// If the metrics type is neither REDIS nor OTEL, metricsEnabled is still set, but no
			// structures exist and commitOperation records nothing.
			if (metricsType.equals(DomainConstants.METRIC_TYPE.REDIS))
				initializeRedisMetrics();
			if (metricsType.equals(DomainConstants.METRIC_TYPE.OTEL))
				initializeOtelMetrics();
			this.metricsEnabled = true;
		}	
		
		this.checkpointStage = jobPipelineStage.isCheckpointStageIndicator();

		// One connection pair serves sink writes, checkpoints and metrics, so it is opened if any
		// of the three is needed.
		if (isJobStageRedisSink() || isCheckpointStage() || isMetricsEnabled()) {
			
			// The provider looked up by the REDIS connector type is cast, so it must be a
			// RedisConnectionProvider.
			RedisConnectionProvider connectionProvider = (RedisConnectionProvider) ConnectionFactoryProvider.INSTANCE.getInstanceByType(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name());
			
			DatabaseDTO checkpointDatabase = jobPipelineStage.getCheckpointDatabase();
			
			StatefulRedisModulesConnection<String, String> connection;
			StatefulRedisModulesConnection<String, String> asyncConnection;
			// The checkpoint database is used when its type is set; otherwise the stage's own
			// database holds both data and checkpoints. The "-async" suffix on the connection id
			// makes the provider return a second, separate connection.
			if (checkpointDatabase.getDatabaseType() != null && !checkpointDatabase.getDatabaseType().isBlank()) {
				connection = connectionProvider.getConnection(jobId,jobType,jobPipelineStage.getStageName(),checkpointDatabase.getConnectionType(),checkpointDatabase);
				asyncConnection = connectionProvider.getConnection(jobId,jobType,jobPipelineStage.getStageName() + "-async",checkpointDatabase.getConnectionType(),checkpointDatabase);
				// telemetryTracer is assigned only by initializeOtelMetrics, which runs earlier in
				// this constructor, so the wrapper records metrics only when the type is OTEL.
				this.redisCommands = new AsyncRedisCommandsWrapper(connection.sync(), asyncConnection, jobPipelineStage.getBatchSize(), jobPipelineStage.getFlushInterval(), jobPipelineStage.isCheckpointTransactionsEnabled(), telemetryTracer != null, telemetryTracer, jobId, jobName);
			} else {
				connection = connectionProvider.getConnection(jobId,jobType,jobPipelineStage.getStageName(),jobPipelineStage.getDatabase().getConnectionType(),jobPipelineStage.getDatabase());
				asyncConnection = connectionProvider.getConnection(jobId,jobType,jobPipelineStage.getStageName() + "-async",jobPipelineStage.getDatabase().getConnectionType(),jobPipelineStage.getDatabase());
				this.redisCommands = new AsyncRedisCommandsWrapper(connection.sync(), asyncConnection, jobPipelineStage.getBatchSize(), jobPipelineStage.getFlushInterval(), jobPipelineStage.isCheckpointTransactionsEnabled(), telemetryTracer != null, telemetryTracer, jobId, jobName);
			}
			
			// setup configurable wait parameters
			this.waitEnabled = Boolean.parseBoolean(customConfiguration.getOrDefault("redis.wait.enabled", String.valueOf(false))); // default to not wait
			// Integer.parseInt throws on a non-numeric value, which fails construction of the
			// handler.
			this.waitTimeout = Integer.parseInt(customConfiguration.getOrDefault("redis.wait.timeout", String.valueOf(3000))); // default timeout after 3 seconds
			// Only the timeout outcome is affected: with true a failed wait throws and stops
			// processing, with false it is only logged.
			this.waitTimeoutThrowExceptionEnabled = Boolean.parseBoolean(customConfiguration.getOrDefault("redis.wait.timeout.stop.job.enabled", String.valueOf(true))); // default to stop the job if replication to the backup shard fails
			
			// redis transaction - checkpoint results should be transactional along with the underlying change event and handled in commitChangeEvent
			if (isCheckpointStage() && !isInitialLoadJobType()) {
				
				// The base name for both the plain checkpoint hash and the per-key names derived
				// from it.
				this.checkpointName = ServiceUtils.INSTANCE.createCheckpointName(jobId);
				this.checkpointDistributedByHashSlots = jobPipelineStage.isCheckpointTransactionsEnabled();
				
				// The field is still null at this point in the constructor, so the cache is built
				// whenever checkpoints are distributed by hash slot.
				if (isCheckpointDistributedByHashSlots() && (checkpointLocalCache == null || checkpointLocalCache.isEmpty())) {
					// Sized for one entry per hash slot checkpoint.
					checkpointLocalCache = new HashMap<>(CheckpointReader.MAX_REDIS_HASH_SLOTS);
					// Preloads the checkpoints already stored, so that a failure on the very first
					// event for a key can roll back to the persisted value instead of deleting it.
					recoverCheckpointLocalCache();
				}
			}
		}		
	}
	
	/**
	 * Throughput is keyed by table plus operation; latency and lag are keyed by table only.
	 */
	protected void initializeRedisMetrics() {

		this.metricList = new ArrayList<>();
		this.metricThroughputMap = new HashMap<>();
		this.metricLatencyMap = new HashMap<>();
		this.metricLagMap = new HashMap<>();
	}
	
	/**
	 * Builds the counters and histograms from the provider's meter, then a tracer whose spans wrap
	 * each recording.
	 */
	protected void initializeOtelMetrics() {
		
		// Room for the two attributes set on the invalid-event path (operation and table), with
		// values limited to 64 characters.
		this.attributes = AttributesMap.create(2, 64);
		Meter telemetryMeter = OpenTelemetryProvider.INSTANCE.getInstance().getMeter("com.redis.connect");
		
		this.throughput = telemetryMeter
	    		.counterBuilder(OpenTelemetryProvider.Operation.THROUGHPUT.tag())
	    		.build();
		
		this.latency = telemetryMeter
	    		.histogramBuilder(OpenTelemetryProvider.Operation.LATENCY.tag())
	    		.ofLongs()
	    		.setUnit("ms") // time from pipeline start until the event is written
	    		.build();
		
		this.lag = telemetryMeter
	    		.histogramBuilder(OpenTelemetryProvider.Operation.LAG.tag())
	    		.ofLongs()
	    		.setUnit("ms") // time from source transaction until pipeline start
	    		.build();
		
		this.elapsed = telemetryMeter
	    		.histogramBuilder(OpenTelemetryProvider.Operation.ELAPSED.tag())
	    		.ofLongs()
	    		.setUnit("ms")
	    		.build();
		
		this.invalid = telemetryMeter
	    		.counterBuilder(OpenTelemetryProvider.Operation.INVALID.tag())
	    		.build();
		
		// The tracer is tagged with the build revision when it can be read; on IOException it
		// falls back to an untagged tracer instead of failing.
		try {
			String revision = (String) PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision");
			this.telemetryTracer = OpenTelemetryProvider.INSTANCE.getInstance().getTracer("com.redis.connect", revision);
		} catch (IOException ioe) {
			LOGGER.warn("JobProducer for JobId:{} Stage: {} encountered exception getting revision property  - not using", jobId, jobPipelineStage.getStageName());
			this.telemetryTracer = OpenTelemetryProvider.INSTANCE.getInstance().getTracer("com.redis.connect");
		}	
	}

	// overridden by sink type
	protected abstract void save(ChangeEventDTO changeEvent, String key) throws Exception;
	
	// overridden by sink type
	protected abstract void delete(ChangeEventDTO changeEvent, String key) throws Exception;
	
	/**
	 * With prefix "emp:" and event key "123" this returns "emp:123"; with no prefix it returns
	 * "123".
	 */
	protected String getKey(ChangeEventDTO changeEvent) {
		if (isJobStageKeyPrefixEnabled()) {
			return jobStageKeyPrefix + changeEvent.getKey();
		}
		return changeEvent.getKey();
	}
	
	/**
	 * Derives the per-key checkpoint name through CheckpointReader. It is used as the hash written
	 * in the transaction and as the cache and rollback key.
	 */
	protected String getDistributedCheckpointName(String key) {
		return CheckpointReader.getDistributedCheckpointName(checkpointName, key);
	}
	
	/**
	 * Handles one ring buffer slot. It first writes any dependents that must go outside a
	 * transaction, then the event itself, and reports progress only when the slot ends a batch.
	 */
	@Override
	public void onEvent(ChangeEventDTO changeEvent, long sequence, boolean endOfBatch) throws Exception {
		
		// Invalid events are counted when OTEL metrics are on, logged and dropped without any
		// write or checkpoint.
		if (!changeEvent.isValid()) {
			// Both the metrics flag and the OTEL type must hold, because telemetryTracer and
			// invalid exist only after initializeOtelMetrics.
			if (isMetricsEnabled() && metricsType.equals(DomainConstants.METRIC_TYPE.OTEL)) {
				Span metricSpan = telemetryTracer.spanBuilder(jobId)
	    				.setSpanKind(SpanKind.SERVER)
	    				.startSpan();
				Context metricContext = Context.current().with(metricSpan);
				((AttributesMap) attributes).put(OpenTelemetryProvider.operationTypeKey, changeEvent.getOperation());
				((AttributesMap) attributes).put(OpenTelemetryProvider.tableTypeKey, changeEvent.getSchemaAndTableName());
			    try (Scope scope = metricContext.makeCurrent()) {
			    	invalid.add(1, attributes);
			    } finally {
				    metricSpan.end();		    	
			    }
			}
			// The event is dropped here, so no write and no checkpoint happen for it. If this slot
			// ended a batch, its sequence is not reported either.
			LOGGER.error("Instance: {} JobId: {} received an invalid change event in StageName: {} which will be ignored. If this does not resolve after a few iterations, manual analysis is recommended", instanceId, jobId, jobPipelineStage.getStageName());
			return;
		}
		
		List<ChangeEventDTO> dependentChangeEvents = changeEvent.getDependentChangeEvents();
		// When some dependent cannot join a transaction, every dependent is written first on its
		// own, with no checkpoint and no transaction. Otherwise handleTransaction writes them.
		if (dependentChangeEvents != null && !changeEvent.isEveryDependentChangeEventTransactionSupported()) {
			for (ChangeEventDTO dependentChangeEvent : dependentChangeEvents) {
				commitChangeEvent(dependentChangeEvent, true);
				if (LOGGER_PIPELINE.isDebugEnabled())
					LOGGER_PIPELINE.debug("Instance: {} JobId: {} STAGE - Key: {} Operation: {} Stage: {} Sequence: {} EndOfBatch: {}", instanceId, jobId, 
							(jobPipelineStage.getKeyPrefix() + dependentChangeEvent.getKey()), dependentChangeEvent.getOperation(), 
							jobPipelineStage.getStageName(), sequence, endOfBatch);
			}
		}
		
		commitChangeEvent(changeEvent, false);
		if (LOGGER_PIPELINE.isDebugEnabled())
			LOGGER_PIPELINE.debug("Instance: {} JobId: {} STAGE - Key: {} Operation: {} Stage: {} Sequence: {} EndOfBatch: {}", instanceId, jobId, 
				(jobPipelineStage.getKeyPrefix() + changeEvent.getKey()), changeEvent.getOperation(), 
				jobPipelineStage.getStageName(), sequence, endOfBatch);
		// Only the final slot of a batch publishes its sequence. All earlier slots in the batch
		// have been committed by then, because events are handled one after another.
		if (endOfBatch)
			ringBufferSequence.set(sequence); // report the processed sequence back to the ring buffer
	}
	
	/**
	 * Picks one of three paths. A plain write runs for non-checkpoint stages, dependents and LOAD
	 * jobs. A MULTI/EXEC with a per-key checkpoint runs when checkpoints are distributed.
	 * Otherwise the write and a shared checkpoint go out as two separate commands.
	 */
	private void commitChangeEvent(ChangeEventDTO changeEvent, boolean isDependentChangeEvent) throws Exception {
		
		String key = getKey(changeEvent);
		if (!isCheckpointStage() || isDependentChangeEvent || isInitialLoadJobType()) {
			commitOperation(changeEvent, key);
			// On the plain path the replication wait runs only for Redis sinks.
			if (isWaitEnabled() && isJobStageRedisSink())
				handleWaitCommand(key);
		} else {
			String distributedCheckpointName = null;
			if (isCheckpointDistributedByHashSlots()) {
				distributedCheckpointName = getDistributedCheckpointName(key);
				// The per-key checkpoint name is computed once and reused for the transaction, the
				// validation and the cache update.
				TransactionResult result = handleTransaction(changeEvent, key, distributedCheckpointName);
				validateTransactionResult(result, distributedCheckpointName);
			} else {
				// Without distribution the event and the checkpoint are not atomic. The event is
				// written first, so a failure between the two leaves the checkpoint pointing at
				// the earlier position.
				commitOperation(changeEvent, key);
				commitCheckpoint(checkpointName, changeEvent.getCheckpoint());
			}
			// Placed after the checkpoint write so that one WAIT covers both the data and the
			// checkpoint.
			if (isWaitEnabled()) {
				handleWaitCommand(key); // wait also checks to replicate checkpoint
			}
			// Reached only after the transaction validated and the wait passed or only logged. A
			// thrown failure skips this step, so the cache keeps the previous checkpoint for the
			// next rollback.
			if (isCheckpointDistributedByHashSlots())
				checkpointLocalCache.put(distributedCheckpointName, changeEvent.getCheckpoint());			
		}		
	}
	
	/**
	 * The parameter shadows the field and carries the per-key name. Commands between multi and
	 * exec are queued, and exec runs them together.
	 */
	private TransactionResult handleTransaction(ChangeEventDTO changeEvent, String key, String checkpointName) throws Exception {
		
		redisCommands.multi();
		
		// perform auxiliary updates first
		commitCheckpoint(checkpointName, changeEvent.getCheckpoint());
		if (changeEvent.isEveryDependentChangeEventTransactionSupported()) {
			List<ChangeEventDTO> dependentChangeEvents = changeEvent.getDependentChangeEvents();
			if (dependentChangeEvents != null) {
				for (ChangeEventDTO dependentChangeEvent : dependentChangeEvents) {
					// Each dependent is written under its own prefixed key.
					commitOperation(dependentChangeEvent, getKey(dependentChangeEvent));
				}
			}
		}
		
		// ensure our primary record is the last statement for the transaction
		commitOperation(changeEvent, key);
			
		// Returns one result per queued command; validateTransactionResult checks them.
		return redisCommands.exec();
	}
	
	/**
	 * Dispatches by operation code: U and C save, D deletes. A null or unknown code writes
	 * nothing, but metrics are still recorded for it.
	 */
	private void commitOperation(ChangeEventDTO changeEvent, String key) throws Exception {
		
		String operationType = changeEvent.getOperation();
		// Boxed so it can stay null when metrics are off. createOtelMetrics unboxes it, and that
		// call is reached only when metrics are on, so it has been assigned by then.
		Long processComplete = null;
		if (isMetricsEnabled()) {
			// Taken before save or delete runs, so the OTEL latency ends at the start of the
			// write.
			processComplete = System.currentTimeMillis();
		}
		if (operationType != null) {
			switch (operationType) {
			case "U":
			case "C": {
				save(changeEvent, key);
				break;
			}
			case "D": {
				delete(changeEvent, key);
				break;
			}			
			}
		}

		if (isMetricsEnabled()) {
			if (metricsType.equals(DomainConstants.METRIC_TYPE.REDIS))
				createRedisMetrics(changeEvent, operationType);
			if (metricsType.equals(DomainConstants.METRIC_TYPE.OTEL))
				createOtelMetrics(changeEvent, processComplete);
		}		
	}
	
	/**
	 * Throughput counts every call. Latency and lag keep a running value in which each new sample
	 * is averaged with the stored one.
	 */
	protected void createRedisMetrics(ChangeEventDTO changeEvent, String operationType) {
		
		long sourceTxTime = changeEvent.getSourceTxTime();
		String schemaAndTable = changeEvent.getSchemaAndTableName();
		
		// throughput
		MetricDTO throughputMetric = createMetricThroughput(schemaAndTable, operationType);
		throughputMetric.getCount().incrementAndGet();
		
		// latency (according to connector)
		if (sourceTxTime != 0) {
			long pipelineStartTime = changeEvent.getPublishPipelineTime();
			// latency (now - pipeline start time)
			MetricDTO latencyMetric = createMetricLatency(schemaAndTable);
			// The lambda gets the stored value x and the new sample y. Starting at 0, a sample of
			// 40 stores 20, and a next sample of 60 stores 40. A sample of 0 leaves the stored
			// value as it is.
			latencyMetric.getCount().accumulateAndGet(System.currentTimeMillis() - pipelineStartTime, (x,y) -> y==0L? x: (x+y)/2L);
			// lag (pipeline start time - source transaction time)
			MetricDTO lagMetric = createMetricLag(schemaAndTable);
			// Same averaging as latency, applied to pipeline start time minus source transaction
			// time; for example 1500 minus 1000 gives a sample of 500.
			lagMetric.getCount().accumulateAndGet(pipelineStartTime - sourceTxTime, (x,y) -> y==0L? x: (x+y)/2L);
		} 
		
	}
	
	/**
	 * Maps the operation code to a readable metric label; null and any unrecognised code both give
	 * "Unknown".
	 */
	private String getOperationLabel(String type) {
		if (type == null)
			return "Unknown";
		switch(type) {
		case "D": {
			return "Delete";
		}
		case "C": {
			return "Create";
		}
		case "U": {
			return "Update";			
		}
		default:
			return "Unknown";
		}
	}
	
	/**
	 * Partitioned jobs get an extra partition attribute, so their series are split per partition.
	 * The other five attributes are the same on both branches.
	 */
	private Attributes getAttributesForEvent(ChangeEventDTO changeEvent) {
		if (isJobPartitioned()) {
			return Attributes.of(OpenTelemetryProvider.partitionTypeKey, String.valueOf(partitionId),
					OpenTelemetryProvider.jobTypeKey, jobName,
					OpenTelemetryProvider.databaseTypeKey, jobPipelineStage.getDatabase().getDatabaseType(),
					OpenTelemetryProvider.stageTypeKey, jobPipelineStage.getStageName(),
					OpenTelemetryProvider.operationTypeKey, getOperationLabel(changeEvent.getOperation()),
					OpenTelemetryProvider.tableTypeKey, changeEvent.getSchemaAndTableName());
		}
		return Attributes.of(OpenTelemetryProvider.jobTypeKey, jobName,
				OpenTelemetryProvider.databaseTypeKey, jobPipelineStage.getDatabase().getDatabaseType(),
				OpenTelemetryProvider.stageTypeKey, jobPipelineStage.getStageName(),
				OpenTelemetryProvider.operationTypeKey, getOperationLabel(changeEvent.getOperation()),
				OpenTelemetryProvider.tableTypeKey, changeEvent.getSchemaAndTableName());
	}	
	
	/**
	 * Opens one span per event and records throughput, plus latency and lag when a source time
	 * exists, all inside that span's scope.
	 */
	protected void createOtelMetrics(ChangeEventDTO changeEvent, long processComplete) {
		
		long sourceTxTime = changeEvent.getSourceTxTime();
		Attributes attrs = getAttributesForEvent(changeEvent);
		
		Span metricSpan = telemetryTracer.spanBuilder(jobId)
				.setSpanKind(SpanKind.SERVER)
				.startSpan();
		Context metricContext = Context.current().with(metricSpan);
		
		try (Scope scope = metricContext.makeCurrent()) {
			// throughput
			throughput.add(1, attrs);
							
			// latency (according to connector)
			if (sourceTxTime != 0) {
				long pipelineStartTime = changeEvent.getPublishPipelineTime();
				// latency (process complete time - pipeline start time)
				latency.record(processComplete - pipelineStartTime, attrs);			
				// lag (pipeline start time - source transaction time)
				lag.record(pipelineStartTime - sourceTxTime, attrs);
			}
		
		} finally {
		    metricSpan.end();		    	
	    }
	}
	
	/**
	 * The caller's checkpoint map is changed in place. The same map is later put in
	 * checkpointLocalCache, so cached entries also hold the name and timestamp fields.
	 */
	private void commitCheckpoint(String checkpointName, Map<String, String> checkpoint) {
		
		checkpoint.put("connect:name", checkpointName);
		checkpoint.put("connect:timestamp", String.valueOf(System.currentTimeMillis()));
		redisCommands.hset(checkpointName, checkpoint);
	}
	
	/**
	 * EXEC reports a failed command as an Exception in its result list instead of throwing. If any
	 * entry is one, the per-key checkpoint is rolled back and the failure is rethrown as
	 * RedisTransactionFailureException.
	 */
	private void validateTransactionResult(TransactionResult result, String checkpointName) throws RedisTransactionFailureException {
		
		boolean isTransactionFailed = result.stream().anyMatch(r -> r instanceof Exception);
		if (isTransactionFailed) {
			Map<String, String> previousCheckpoint = rollbackCheckpoint(checkpointName);
			if (previousCheckpoint != null && !previousCheckpoint.isEmpty()) {
				String offset;
				try {
					// The previous checkpoint goes into the message so the recovery position is
					// visible; if JSON rendering fails, the map's toString is used instead.
					offset = mapper.writeValueAsString(previousCheckpoint);
				} catch (JsonProcessingException jpe) {
					offset = String.valueOf(previousCheckpoint);
				}
				throw new RedisTransactionFailureException("Redis transaction failed so the pipeline was rolled back to Checkpoint: " + offset);
			} else {
				throw new RedisTransactionFailureException("Redis transaction failed. No checkpoint previously existed therefore none will exist after roll back");
			}
		}		
	}
	
	private void handleWaitCommand(String key) throws RedisWaitCommandTimeoutException {
		
		// timeout => no replicas; at least redisReplicationFactor replicas => success
		long replicas = redisCommands.waitForReplication(redisReplicationFactor, waitTimeout);
		
		// success
		if (replicas >= redisReplicationFactor)
			return;
		
		// rollback if checkpoint distributed by hash slot - only the current slot checkpoint needs to be rolled back
		if (isCheckpointStage() && isCheckpointDistributedByHashSlots()) {
			String distributedCheckpointName = getDistributedCheckpointName(key);
			if (isWaitTimeoutThrowExceptionEnabled()) {
				// Rolls back only the checkpoint for this key's name. Checkpoints for other keys
				// are not touched.
				Map<String, String> previousCheckpoint = rollbackCheckpoint(distributedCheckpointName);
				if (previousCheckpoint != null && !previousCheckpoint.isEmpty()) {
					String offset;
					try {
						offset = mapper.writeValueAsString(previousCheckpoint);
					} catch (JsonProcessingException jpe) {
						offset = String.valueOf(previousCheckpoint);
					}
					throw new RedisWaitCommandTimeoutException("Stage: " + jobPipelineStage.getStageName() + " Key: " + key + " failed to replicate changes to backup shard so the pipeline was rolled back to Checkpoint: " + offset);
				}
				throw new RedisWaitCommandTimeoutException("Stage: " + jobPipelineStage.getStageName() + " Key: " + key + " failed to replicate changes to backup shard. No checkpoint previously existed therefore none will exist after roll back");
			} else {
				LOGGER.error("Instance: {} JobId: {} Stage: {} Key: {} Checkpoint: {} failed to replicate changes to backup shard", instanceId, jobId, jobPipelineStage.getStageName(), key, distributedCheckpointName);
			}
		} else {
			// Plain and non-checkpoint stages have no per-key cache entry to restore, so a failed
			// wait either throws or logs, with no rollback.
			if (isWaitTimeoutThrowExceptionEnabled()) {
				throw new RedisWaitCommandTimeoutException("Stage: " + jobPipelineStage.getStageName() + " Key: " + key + " failed to replicate changes to backup shard");
			} else {
				LOGGER.error("Instance: {} JobId: {} Stage: {} Key: {} failed to replicate changes to backup shard", instanceId, jobId, jobPipelineStage.getStageName(), key);
			}				
		}		
	}
	
	/**
	 * Rewrites the cached map into the checkpoint hash when one exists. With no cached value the
	 * hash is unlinked, so no checkpoint remains. The cached map, possibly null, is returned for
	 * the error message.
	 */
	private Map<String, String> rollbackCheckpoint(String checkpointName) {
		
		Map<String, String> previousCheckpoint = checkpointLocalCache.get(checkpointName);
		if (previousCheckpoint != null && !previousCheckpoint.isEmpty()) {
			this.redisCommands.hset(checkpointName, previousCheckpoint);
		} else {
			this.redisCommands.unlink(checkpointName);
		}
		return previousCheckpoint;		
	}
	
	/**
	 * The lookup key is the table name joined with the operation, for example "hr.emp" plus "C"
	 * gives "hr.empC". The Redis key holds only the job and operation, so tables are told apart by
	 * tags.
	 */
	private MetricDTO createMetricThroughput(String schemaAndTableName, String operationType) {
		
		String metricKey = schemaAndTableName + operationType;
		MetricDTO metric = this.metricThroughputMap.get(metricKey);
		if (metric == null) {
			metric = new MetricDTO();
			// The {connect} hash tag places every metric key in the same Redis Cluster hash slot.
			metric.setKey("{connect}:job:metric:" + ServiceUtils.INSTANCE.removeJobNamespace(jobId) + ":" + operationType + ":throughput");
			metric.setRetentionInHours(jobPipelineStage.getMetricsRetentionInHours());
			metric.getTags().put("jobId", jobId);
			String schemaName = null;
			String tableName = null;
			if (schemaAndTableName != null && !schemaAndTableName.isEmpty()) {
				// "hr.emp" gives schema "hr" and table "emp". "emp" without a dot sets only the
				// schema tag, to "emp".
				schemaName = schemaAndTableName.split("\\.")[0];
				if (StringUtils.indexOf(schemaAndTableName, ".") != -1)
					tableName = schemaAndTableName.split("\\.")[1];
			}
			if (schemaName != null && !schemaName.isEmpty())
				metric.getTags().put("schema", schemaName);
			if (tableName != null && !tableName.isEmpty())
				metric.getTags().put("table", tableName);
			metric.getTags().put("op", operationType);
			this.metricThroughputMap.put(metricKey, metric);
			this.metricList.add(metric);
		}
		return metric;
	}
	
	/**
	 * One latency metric per table. Its Redis key holds only the job, so tables are told apart by
	 * the schema and table tags.
	 */
	private MetricDTO createMetricLatency(String schemaAndTableName) {
		
		String metricKey = schemaAndTableName;
		MetricDTO metric = this.metricLatencyMap.get(metricKey);
		if (metric == null) {
			metric = new MetricDTO();
			metric.setKey("{connect}:job:metric:" + ServiceUtils.INSTANCE.removeJobNamespace(jobId) + ":latency");
			metric.setRetentionInHours(jobPipelineStage.getMetricsRetentionInHours());
			metric.getTags().put("jobId", jobId);
			String schemaName = null;
			String tableName = null;
			if (schemaAndTableName != null && !schemaAndTableName.isEmpty()) {
				schemaName = schemaAndTableName.split("\\.")[0];
				if (StringUtils.indexOf(schemaAndTableName, ".") != -1)
					tableName = schemaAndTableName.split("\\.")[1];
			}
			if (schemaName != null && !schemaName.isEmpty())
				metric.getTags().put("schema", schemaName);
			if (tableName != null && !tableName.isEmpty())
				metric.getTags().put("table", tableName);
			this.metricLatencyMap.put(metricKey, metric);
			this.metricList.add(metric);
		}
		return metric;
	}
	
	/**
	 * Same layout as latency, under the job's lag key.
	 */
	private MetricDTO createMetricLag(String schemaAndTableName) {
		
		String metricKey = schemaAndTableName;
		MetricDTO metric = this.metricLagMap.get(metricKey);
		if (metric == null) {
			metric = new MetricDTO();
			metric.setKey("{connect}:job:metric:" + ServiceUtils.INSTANCE.removeJobNamespace(jobId) + ":lag");
			metric.setRetentionInHours(jobPipelineStage.getMetricsRetentionInHours());
			metric.getTags().put("jobId", jobId);
			String schemaName = null;
			String tableName = null;
			if (schemaAndTableName != null && !schemaAndTableName.isEmpty()) {
				schemaName = schemaAndTableName.split("\\.")[0];
				if (StringUtils.indexOf(schemaAndTableName, ".") != -1)
					tableName = schemaAndTableName.split("\\.")[1];
			}
			if (schemaName != null && !schemaName.isEmpty())
				metric.getTags().put("schema", schemaName);
			if (tableName != null && !tableName.isEmpty())
				metric.getTags().put("table", tableName);
			this.metricLagMap.put(metricKey, metric);
			this.metricList.add(metric);
		}
		return metric;
	}
	
	private void recoverCheckpointLocalCache() {
		
		// The constructor runs this before the reader is set; only the plain checkpoint needs it.
		if (checkpointReader == null && !isCheckpointDistributedByHashSlots())
			return;
		
		if (isCheckpointDistributedByHashSlots()) {
			// Searches the job's checkpoint index for all documents and caches each one under its
			// stored "connect:name" field.
			SearchResults<String, String> results = redisCommands.ftSearch(ServiceUtils.INSTANCE.createCheckpointSecondaryIndexName(jobId), "*");
			if (results != null && !results.isEmpty()) {
				Map<String, String> checkpoint;
				for (int i=0; i<results.size(); i++) {
					checkpoint = results.get(i);
					String checkpointName = checkpoint.get("connect:name");
					// Checkpoints whose name ends in ":{manual-skip}" are left out of the cache,
					// so they are never used as a rollback target.
					if (!checkpointName.endsWith(":{manual-skip}"))
						checkpointLocalCache.put(checkpointName, checkpoint);
				}
			}
		} else {
			// The plain checkpoint is read through the reader and cached under the base checkpoint
			// name.
			checkpointLocalCache.put(this.checkpointName, this.checkpointReader.getCheckpoint(this.checkpointName));
		}
	}		
	@Override
	public void onStart() {
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Instance: {} JobId: {} Stage: {} successfully started disruptor (replication pipeline)", instanceId, jobId, jobPipelineStage.getStageName());
	}

	/**
	 * Shuts down the command wrapper when one was created, releasing its Redis resources.
	 */
	@Override
	public void onShutdown() {
		if (redisCommands != null)
			redisCommands.shutdown();
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Instance: {} JobId: {} Stage: {} successfully shutdown disruptor (replication pipeline)", instanceId, jobId, jobPipelineStage.getStageName());
	}

	/**
	 * Stores the sequence that onEvent advances at each batch end.
	 */
	@Override
	public void setSequenceCallback(Sequence sequence) {
		ringBufferSequence = sequence;
	}
	
	public String getJobId() {
		return jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobType() {
		return jobType;
	}

	public String getJobStageKeyPrefix() {
		return jobStageKeyPrefix;
	}

	public boolean isJobStageKeyPrefixEnabled() {
		return jobStageKeyPrefixEnabled;
	}

	public boolean isJobPartitioned() {
		return jobPartitioned;
	}

	public int getPartitionId() {
		return partitionId;
	}

	public boolean isInitialLoadJobType() {
		return initialLoadJobType;
	}

	public JobPipelineStageDTO getJobPipelineStage() {
		return jobPipelineStage;
	}

	public DomainStrategy getDomainStrategy() {
		return domainStrategy;
	}

	public boolean isJobStageRedisSink() {
		return jobStageRedisSink;
	}

	public RedisCommandsWrapper getRedisCommands() {
		return redisCommands;
	}

	public Sequence getRingBufferSequence() {
		return ringBufferSequence;
	}

	public String getCheckpointName() {
		return checkpointName;
	}

	public boolean isCheckpointStage() {
		return checkpointStage;
	}

	public boolean isCheckpointDistributedByHashSlots() {
		return checkpointDistributedByHashSlots;
	}

	public CheckpointReader getCheckpointReader() {
		return checkpointReader;
	}

	/**
	 * Returns the live cache, not a copy, so changes made by callers affect later rollbacks.
	 */
	public Map<String, Map<String, String>> getCheckpointLocalCache() {
		return checkpointLocalCache;
	}

	public boolean isWaitEnabled() {
		return waitEnabled;
	}

	public int getWaitTimeout() {
		return waitTimeout;
	}

	public boolean isWaitTimeoutThrowExceptionEnabled() {
		return waitTimeoutThrowExceptionEnabled;
	}

	public DomainConstants.METRIC_TYPE getMetricsType() {
		return metricsType;
	}

	public boolean isMetricsEnabled() {
		return metricsEnabled;
	}

	/**
	 * Null unless REDIS metrics were initialised in the constructor.
	 */
	@Override
	public List<MetricDTO> getMetricList() {
		return metricList;
	}

	public Map<String, MetricDTO> getMetricThroughputMap() {
		return metricThroughputMap;
	}

	public Map<String, MetricDTO> getMetricLatencyMap() {
		return metricLatencyMap;
	}

	public Map<String, MetricDTO> getMetricLagMap() {
		return metricLagMap;
	}

	public Tracer getTelemetryTracer() {
		return telemetryTracer;
	}

	public LongCounter getThroughput() {
		return throughput;
	}

	public LongHistogram getLatency() {
		return latency;
	}

	public LongHistogram getLag() {
		return lag;
	}

	public LongHistogram getElapsed() {
		return elapsed;
	}

	public LongCounter getInvalid() {
		return invalid;
	}

	public Attributes getAttributes() {
		return attributes;
	}
	
	public void setDomainStrategy(DomainStrategy domainStrategy) {
		this.domainStrategy = domainStrategy;
	}

	public void setCheckpointReader(CheckpointReader checkpointReader) {
		this.checkpointReader = checkpointReader;
	}

}
