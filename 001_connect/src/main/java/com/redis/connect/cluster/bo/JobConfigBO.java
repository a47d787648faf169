package com.redis.connect.cluster.bo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.validation.JobValidation;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.dto.JobPipelineDTO;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.dto.JobSourceTableColumnDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.event.handler.ChangeEventHandlerFactory;
import com.redis.connect.pipeline.event.handler.ChangeEventHandlerFactoryProvider;
import com.redis.connect.pipeline.event.strategy.domain.impl.DomainStrategy;
import com.redis.connect.pipeline.event.transformer.processor.ChangeEventProcessorFactory;
import com.redis.connect.pipeline.producer.JobProducerFactoryProvider;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.ServiceUtils;

import jakarta.validation.Valid;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * JobConfigBO - job configuration CRUD (to be consumed by different types of clients such as REST, CLI
 * etc.)
 */
@Validated
@Service
public class JobConfigBO {

  /**
   * Shared logger name, so job config, connection and metrics messages all land in one log.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

  /**
   * JVM runtime name, logged with every message so entries from different cluster members can be
   * told apart.
   */
  private static final String instanceId =
      ManagementFactory.getRuntimeMXBean().getName();

  @Autowired
  private ObjectMapper objectMapper;

  public JobConfigBO() {
  }

  /**
   * Gets the job config
   *
   * @param jobName The name of the job to be returned
   * @return The job config as pretty-printed JSON
   * @throws ValidationException Thrown if there is exception is validation.
   */
  public String getAll(String jobName) throws RedisConnectException {

    LOGGER.info("Instance: {} will attempt to return job config for JobName: {}", instanceId, jobName);

    try {
      // Checked before the fetch so a missing job is reported by the validation step, not by the
      // lookup or serializer.
      JobValidation.INSTANCE.validateJobConfigExists(jobName);

      JobDTO job = JobDao.INSTANCE.getAll("JobOrchestrator", jobName);
      String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(job);
      
      LOGGER.info("Instance: {} successfully returned job config for JobName: {}", instanceId, jobName);
      return result;
    } catch (Exception e) {
      // RedisConnectException subtypes pass through unchanged so their own message reaches the
      // caller; anything else is wrapped with the job name.
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException)e;
      }
      throw new ValidationException(e, "Could not find config for JobName: " + jobName);
    }
  }

  /**
   * Deletes a job config
   *
   * @param jobName The name of the job to be deleted
   * @throws ValidationException Thrown if there is exception is validation.
   */
  public void delete(String jobName) throws RedisConnectException {

    LOGGER.info("Instance: {} will attempt to delete job config for JobName: {}", instanceId, jobName);

    // Every claim is checked before anything is removed, so one claim that is staged, running or
    // owned aborts the whole delete.
    try {
      // Get all job claims for the job 
      Set<JobClaimDTO> jobClaims = JobClaimDao.INSTANCE.getAllJobClaimsByJobName("JobOrchestrator", jobName);

      // With no claims the job has never been picked up, so it is deleted without further checks.
      if (!jobClaims.isEmpty()) {
        for (JobClaimDTO jobClaim : jobClaims) {
          String jobId = jobClaim.getJobId();

          // 1. Make sure the job is not a member of the staged set 
          JobValidation.INSTANCE.validateJobIsNotMemberStagedSet(jobId);

          // 2. Make sure the JobStatus is STOPPED
          JobValidation.INSTANCE.validateJobStatusIsStopped(jobId);

          // 3. Make sure the job does not have an owner 
          JobValidation.INSTANCE.validateJobOwnerUnassigned(jobId);
        }
      }

      // 4. Delete the job
      JobDao.INSTANCE.delete("JobOrchestrator", jobName);
    } catch (Exception e) {
      // Same pass-through rule as getAll: RedisConnectException keeps its message, other failures
      // are wrapped with the job name.
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException)e;
      }
      throw new ValidationException(e, "Could not delete config for JobName: " + jobName);
    }

    LOGGER.info("Instance: {} successfully deleted job config for JobName: {}", instanceId, jobName);
  }
  
  /**
   * Saves a job
   *
   * @param job The job configuration
   * @throws ValidationException Thrown if there is exception is validation.
   */
  public void save(@Valid JobDTO job) throws RedisConnectException {

    // The @Valid bean constraints are applied through the Spring proxy before this body runs,
    // because the class is @Validated.
    String jobName = job.getJobName();
    LOGGER.info("Instance: {} will attempt to save job config for JobName: {}", instanceId, jobName);

    // The checks run in order and the first failure stops the save. Source connectivity is tested
    // before stage checks, so a bad stage is reported only after the source has been reached.
    try {
  
      // Validate source retry configuration
      validateSourceRetryConfig(job);

      // Validate that, if the source is GEMFIRE, the maxPartitionsPerClusterMember is 1
      validateMaxPartitionsPerClusterMember(job);

      // Validate source database configuration (i.e. connectivity, etc.) for stream and load jobs
      validateSourceDatabaseConfiguration(job.getSource(), jobName);

      // Validate source column targetKey or composite targetKey exists for Debezium
      // if initialLoad.rowIndexUsedAsTargetKey is enabled, there must not be another column targetKey 
      validateSourceTableColumnTargetKeyExistence(job.getSource());

      // Validate credentials for source
      JobValidation.INSTANCE.validateCredentials(jobName, job.getSource().getDatabase());

      // Validate database services
      validateDatabaseType(job.getSource().getDatabase().getDatabaseType());

      // Validate that the pipelineBufferSize is a power of 2
      validatePipelineBufferSize(job.getPipeline().getPipelineBufferSize());

      // Validate that the pre-processor/post-processor exist
      validatePipelineProcessors(job.getPipeline());
      
      // Validate at least one stage exists and multiple stages have indices starting at 1 and increasing by 1
      // Validate that every stage has a service configuration
      validateJobPipelineStages(jobName, job.getPipeline().getStages(), job.getSource());

      // Validate that dynamic stream partitioning changes to 'partitions' are not made
      validateNotDynamicStreamPartitioning(job);

      // Reached only when every check above passed. validateJobPipelineStages may already have
      // turned metrics off on user-defined stages, and that change is saved too.
      JobDao.INSTANCE.save("JobOrchestrator", job);
    } catch (Exception e) {
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException)e;
      }
      throw new ValidationException(e, "Could not save config for JobName: " + jobName);
    }

    LOGGER.info("Instance: {} successfully saved job config for JobName: {}", instanceId, jobName);
  }

  /**
   * Validate the retry configuration for source (SourceConnectionRetryDelayInterval < SourceConnectionMaxRetryDuration and SourceConnectionRetryDelayInterval < SourceConnectionRetryMaxDelayInterval)
   * @param job the job config
   * @throws ValidationException Thrown when source retry configuration is not valid
   */
  private void validateSourceRetryConfig(JobDTO job) throws RedisConnectException {

    // Delay is in seconds and max duration in minutes, hence the 60L. Example: duration 5 gives
    // 300 seconds, so a delay of 299 passes and 300 fails. The long literal keeps the product from
    // overflowing int.
    if(job.getSource().getSourceConnectionRetryDelayInterval() >= (job.getSource().getSourceConnectionMaxRetryDuration() * 60L)) {
      throw new ValidationException("SourceConnectionRetryDelayInterval: " + job.getSource().getSourceConnectionRetryDelayInterval() + " (seconds) must be < than SourceConnectionMaxRetryDuration: " + job.getSource().getSourceConnectionMaxRetryDuration() + " (minutes)");
    }
    // Strict comparison: a delay equal to the max delay interval is rejected.
    if(job.getSource().getSourceConnectionRetryDelayInterval() >= job.getSource().getSourceConnectionRetryMaxDelayInterval()) {
      throw new ValidationException("SourceConnectionRetryDelayInterval: " + job.getSource().getSourceConnectionRetryDelayInterval() + " (seconds) must be < than SourceConnectionRetryMaxDelayInterval: " + job.getSource().getSourceConnectionRetryMaxDelayInterval() + " (seconds)");
    }
  }

  /**
   * Validate that the database type is supported; null or empty types are skipped
   * @param databaseType the database type
   * @throws ValidationException Thrown if the database type is not supported
   */
  private void validateDatabaseType(String databaseType) throws ValidationException {

    // A null or empty type is not rejected here; it returns without checking the supported-sources
    // map.
    if(databaseType == null || databaseType.isEmpty()) {
      return;
    }

    if(!CredentialsUtils.supportedSourcesMap.containsKey(databaseType)) {
      throw new ValidationException("Database Type: " + databaseType + " is not supported");
    }
  }

  /**
   * If the source is Debezium, then validate if columns have a targetKey when enabled for flagged tables
   * @param jobSource   Source configuration for the job
   * @throws ValidationException Thrown if validation fails
   */
  private void validateSourceTableColumnTargetKeyExistence(JobSourceDTO jobSource) throws ValidationException {

    // Tables mapped to null are skipped. Branch order matters: the database-type check for
    // rowIndexUsedAsTargetKey wins over the two targetKey checks below.
    for (String tableName : jobSource.getTables().keySet()) {
      JobSourceDTO.Table table = jobSource.getTables().get(tableName);
      if (table != null) {

        // go through all column configurations and see if at least one targetKey is configured
        boolean isTargetKeyConfigured = false;
        for (JobSourceTableColumnDTO column : table.getColumns()) {
          if (column.isTargetKey()) {
            isTargetKeyConfigured = true;
            break;
          }
        }

        // rowIndexUsedAsTargetKey is allowed only for Debezium-connector sources, and even then
        // not for DB2, MONGODB or VERTICA.
        String databaseType = jobSource.getDatabase().getDatabaseType();

        // if rowIndexUsedAsTargetKey is enabled, validate source databaseType 
        if (table.getInitialLoad().isRowIndexUsedAsTargetKeyEnabled() && 
          (!ConnectorConstants.supportedSourcesDebeziumConnector.contains(databaseType) ||
                ConnectorConstants.SUPPORTED_SOURCES_ALL.DB2.name().equals(databaseType) ||
                ConnectorConstants.SUPPORTED_SOURCES_ALL.MONGODB.name().equals(databaseType) ||
                ConnectorConstants.SUPPORTED_SOURCES_ALL.VERTICA.name().equals(databaseType))) {
          throw new ValidationException("Database Type: " + databaseType + " does not support enabling rowIndexUsedAsTargetKey");
        
          // table does not have a single column or a composite targetKey configured
        } else if (!isTargetKeyConfigured && !table.isAutoConfigColumnsEnabled() && !table.getInitialLoad().isRowIndexUsedAsTargetKeyEnabled()) {
          throw new ValidationException("Table: " + tableName + " does not have a designated targetKey in its columns configuration");

          // if rowIndexUsedAsTargetKey is enabled, no column should have a targetKey
        } else if (isTargetKeyConfigured && table.getInitialLoad().isRowIndexUsedAsTargetKeyEnabled()) {
          throw new ValidationException("Table: " + tableName + " cannot configure a targetKey when rowIndexUsedAsTargetKey is enabled");
        }
      }
    }
  }

  /**
   * For the source database, validate source initial table load and log-based change connectivity
   * @param jobSource   Source of the job to be configured
   * @param jobName     Name of the job to be configured
   * @throws ValidationException Thrown if validation fails
   */
  private void validateSourceDatabaseConfiguration(JobSourceDTO jobSource, String jobName) throws Exception  {

    String databaseType = jobSource.getDatabase().getDatabaseType();

    // Builds up to two throwaway producers. Initial-load-only sources skip the stream check,
    // stream-only sources skip the load check, and all others run both.
    String connectorType = ServiceUtils.INSTANCE.getConnectorType(databaseType);

    // validate log based change connectivity for databases that are not initial-load only
    if (!ConnectorConstants.supportedSourcesInitialLoadOnly.contains(databaseType)) {
      // The stream check uses the job namespace.
      BaseJobProducer jobProducer = (BaseJobProducer)JobProducerFactoryProvider.INSTANCE.getJobProducerFactory(connectorType)
          .getInstance(ServiceUtils.INSTANCE.addJobNamespace(jobName), ConnectorConstants.JOB_TYPE.STREAM.name(), databaseType, jobSource, 1);
      jobProducer.validateSourceConfiguration();
    }

    
    // validate initial load connectivity for databases that are not stream only
    if (!ConnectorConstants.supportedSourcesStreamOnly.contains(databaseType)) {
      // The load check uses a task namespace named "validation".
      BaseJobProducer jobProducer = (BaseJobProducer)JobProducerFactoryProvider.INSTANCE.getJobProducerFactory(connectorType)
          .getInstance(ServiceUtils.INSTANCE.addTaskNamespace(jobName, "validation"), ConnectorConstants.JOB_TYPE.LOAD.name(), databaseType, jobSource, 1);
      jobProducer.validateSourceConfiguration();
    }
  }

  /**
   * If the connector is GEMFIRE, then validate that maxPartitionsPerClusterMember is 1
   * @param job   The job to be configured
   * @throws ValidationException Thrown if validation fails
   */
  private void validateMaxPartitionsPerClusterMember(JobDTO job) throws ValidationException {

    JobSourceDTO jobSource = job.getSource();

    String databaseType = jobSource.getDatabase().getDatabaseType();

    if (ConnectorConstants.SUPPORTED_CONNECTORS.GEMFIRE.name().equals(databaseType)) {

      // Enforced only when more than one partition is configured; a single partition accepts any
      // maxPartitionsPerClusterMember.
      if (job.getPartitions() > 1 && job.getMaxPartitionsPerClusterMember() != 1) {
        throw new ValidationException(databaseType + " connector only supports a single partition per cluster member. For this job, please configure maxPartitionsPerClusterMember to 1");
      }

      // The same rule is applied to the initial-load partitioning of every region.
      for (String regionName : jobSource.getTables().keySet()) {
        JobSourceDTO.Table.InitialLoad initialLoad = jobSource.getTables().get(regionName).getInitialLoad();
        if (initialLoad.getPartitions() > 1 && initialLoad.getMaxPartitionsPerClusterMember() != 1) {
          throw new ValidationException(databaseType + " connector only supports a single partition per cluster member. For this job, please configure maxPartitionsPerClusterMember to 1");
        }
      }
    }
  }
  
  /**
   * Validate that each database type in the stages is supported
   * @param jobName the job name
   * @param stages pipeline stages
   * @param jobSource source configuration of the job
   * @throws ValidationException Thrown if validation fails
   */
  private void validateJobPipelineStages(String jobName, List<JobPipelineStageDTO> stages, JobSourceDTO jobSource) throws ValidationException {

    // Exactly one stage must carry checkpointStageIndicator. Zero fails as well as two, so an
    // empty stage list is always rejected.
    int checkpointStageIndicatorCounter = 0;
    Set<Integer> stageIndices = new HashSet<>(stages.size());

    // Validate that each stage has a corresponding service configuration
    for (JobPipelineStageDTO stage : stages) {

      DatabaseDTO database = stage.getDatabase();

      // Determine handler type
      String changeEventHandlerType = "";
      String databaseType = database.getDatabaseType();
      // A non-blank userDefinedType takes precedence over the database type. If neither is set,
      // the lookup uses an empty type.
      if (stage.getUserDefinedType() != null && !stage.getUserDefinedType().isBlank()) {
        changeEventHandlerType = stage.getUserDefinedType();

        // specifying a user defined handler disables metrics
        stage.setMetricsEnabled(false);

      } else if (databaseType != null && !databaseType.isBlank()) {
        changeEventHandlerType = databaseType;
      }

      // The stage name must be known to the handler factory chosen above; an unknown handler type
      // and an unknown stage give the same error.
      ChangeEventHandlerFactory changeEventHandlerFactory = ChangeEventHandlerFactoryProvider.INSTANCE.getChangeEventHandlerFactory(changeEventHandlerType);

      // validate that the ChangeEventHandlerFactory for DatabaseType exists
      if(changeEventHandlerFactory == null || !changeEventHandlerFactory.contains(stage.getStageName())) {
        throw new ValidationException("JobPipeline Stage: " + stage.getStageName() + " does not exist");
      }

      // validate database service, if not none
      if(databaseType != null && !databaseType.isBlank() && !databaseType.equals("NONE")) {
        validateDatabaseType(database.getDatabaseType());
        JobValidation.INSTANCE.validateCredentials(jobName, database);
      }

      Map<String, String> customConfiguration = database.getCustomConfiguration();

      // validate that if redis.streams.passthrough.source.tx.time.enabled is enabled, sourceTransactionTimeSequenceEnabled is enabled
      String redisStreamsPassthroughSourceTxTime = customConfiguration.get("redis.streams.passthrough.source.tx.time.enabled");
      // Boolean.parseBoolean treats only "true" (any case) as enabled.
      if (redisStreamsPassthroughSourceTxTime != null && Boolean.parseBoolean(redisStreamsPassthroughSourceTxTime)) {
        if(!jobSource.isSourceTransactionTimeSequenceEnabled()) {
          throw new ValidationException("redis.streams.passthrough.source.tx.time.enabled requires sourceTransactionTimeSequence to be enabled");
        }
      }
      // validate if the domain strategy is supported
      String domainStrategy = customConfiguration.get("domain.strategy");
      if(domainStrategy != null) {
        if (!DomainStrategy.supportedDomainStrategies.contains(domainStrategy)) {
          throw new ValidationException("Domain Strategy: " + domainStrategy + " is not supported");
        }
      }

      // validate the stage index uniqueness
      if(stageIndices.contains(stage.getIndex())) {
        throw new ValidationException("JobPipeline Stage Index should be unique");
      }

      // validate some source DB/stage combinations are not supported 
      String sourceDatabase = jobSource.getDatabase().getDatabaseType();

      // A stream message broker source cannot feed the REDIS_STREAMS_MESSAGE_BROKER or
      // REDIS_STREAMS_SINK stages.
      if(ConnectorConstants.SUPPORTED_SOURCES_ALL.REDIS_STREAMS_MESSAGE_BROKER.name().equals(sourceDatabase)) {

        String stageName = stage.getStageName();
        if ("REDIS_STREAMS_MESSAGE_BROKER".equals(stageName) || "REDIS_STREAMS_SINK".equals(stageName)) {
          throw new ValidationException("JobPipeline Stage: " + stageName + " is not supported for Source: " + sourceDatabase);
        }
      }

      // put stage index in set - duplicates will throw error
      stageIndices.add(stage.getIndex());

      if(stage.isCheckpointStageIndicator()) {
        checkpointStageIndicatorCounter++;
      }
    }

    // validate that the stage indices begin with an index of 1 and increment by 1
    for (int i = 1; i < stageIndices.size() + 1; i++) {
      if (!stageIndices.contains(i)) {
        throw new ValidationException("JobPipeline Stages should begin with an index of 1 and increment by 1");
      }
    }

    // validate that only 1 stage is configured to indicate checkpoint upon stage success
    if(checkpointStageIndicatorCounter != 1) {
      throw new ValidationException("JobPipeline can only have a single stage with checkpointStageIndicator=true");
    }
  }

  /**
   * Validates that the buffer size is a power of 2
   * @param pipelineBufferSize buffer size of the disruptor ring
   * @throws ValidationException Thrown if validation fails
   */
  private void validatePipelineBufferSize(int pipelineBufferSize) throws ValidationException {

    // check if buffer size is power of 2: https://en.wikipedia.org/wiki/Power_of_two 
    if (Integer.bitCount(pipelineBufferSize) != 1) {
      throw new ValidationException("JobPipeline pipelineBufferSize must be a power of 2 - (https://en.wikipedia.org/wiki/Power_of_two)");
    }
  }

  /**
   * Validate pre and post processors have a valid handler
   * @param jobPipeline pipeline configuration of the job
   * @throws ValidationException Thrown if validation fails
   */
  private void validatePipelineProcessors(JobPipelineDTO jobPipeline) throws ValidationException {

    // validate that the pre-processor exists, if not null
    String preProcessorName = jobPipeline.getPreProcessorName(); 
    // A null or empty processor name means no processor and is not looked up.
    if(preProcessorName != null && !preProcessorName.isEmpty()) {
      if(!ChangeEventProcessorFactory.INSTANCE.contains(preProcessorName)) {
        throw new ValidationException("JobPipeline pre-processor: " + preProcessorName + " does not exist");
      }
    }

    // validate that the post-processor exists, if not null
    String postProcessorName = jobPipeline.getPostProcessorName(); 
    if(postProcessorName != null && !postProcessorName.isEmpty()) {
      if(!ChangeEventProcessorFactory.INSTANCE.contains(postProcessorName)) {
        throw new ValidationException("JobPipeline post-processor: " + postProcessorName + " does not exist");
      }
    }
  }

  /**
   * Validate that the stream partition for the job is not being changed when claims for the job exist
   * @param job the job config
   * @throws ValidationException Thrown if validation fails
   */
  private void validateNotDynamicStreamPartitioning(JobDTO job) throws ValidationException, JsonProcessingException {

    // get claims for the job
    Set<JobClaimDTO> jobClaims = JobClaimDao.INSTANCE.getAllJobClaimsByJobName("JobOrchestrator", job.getJobName());

    // if there are no claims yet, then do not enforce validation
    if (jobClaims.isEmpty()) {
      return;
    } 

    JobDTO existingJob = JobDao.INSTANCE.getAll("JobOrchestrator", job.getJobName());
    // Once claims exist, any change to the job-level partition count is refused.
    if (existingJob != null && existingJob.getPartitions() != job.getPartitions()) {
      throw new ValidationException("JobName: " + job.getJobName() + " cannot repartition until its existing claims and checkpoints are deleted");
    }
  }
}
