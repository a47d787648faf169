/*
 * Reads, saves and deletes the checkpoints of connector jobs, validating job state before touching
 * any checkpoint. getLatest checks the claim, stream type, job config and target connections, then
 * reads through a checkpoint reader built for the source connector type and returns the map as
 * pretty JSON. save and delete resolve the checkpoint database of each checkpoint pipeline stage
 * and write or unlink Redis hashes through a shared RedisConnectionProvider. They close its cached
 * connections for the job name in a finally block. All three methods rethrow RedisConnectException
 * unchanged and wrap any other failure in a ValidationException naming the job.
 */
package com.redis.connect.cluster.bo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.validation.JobValidation;
import com.redis.connect.connection.ConnectionFactoryProvider;
import com.redis.connect.connection.impl.RedisConnectionProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.checkpoint.CheckpointReaderFactoryProvider;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.connect.utils.ServiceUtils;
import com.redis.lettucemod.api.sync.RedisModulesCommands;
import com.redis.lettucemod.search.Document;
import com.redis.lettucemod.search.SearchOptions;
import com.redis.lettucemod.search.SearchResults;

import io.lettuce.core.RedisCommandExecutionException;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * The BO class responsible for implementing validation(s) to perform various operations on checkpoints
 * 
 * Note: If a non-existent JobId is passed for any of these operations, a validation will be thrown
 *
 */
@Validated
@Service
public class JobCheckpointBO {

  private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
  /**
   * The JVM runtime name, put into every log line to tell manager instances apart.
   */
  private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

  /**
   * Injected by Spring; used to write checkpoint maps as JSON in getLatest and to parse the user's
   * JSON in save.
   */
  @Autowired
  private ObjectMapper objectMapper;

  /**
   * Returns the pretty-printed JSON of the checkpoint hash for a stream job id, or fails with a
   * ValidationException when no checkpoint stage exists or the stage yields nothing.
   */
  public String getLatest(String jobId) throws RedisConnectException {
    LOGGER.info("Instance: {} will attempt to return the latest checkpoint for JobId: {}",
        instanceId, jobId);
    try {
      // Stays null when the job has no checkpoint stage, which the check after the loop turns into
      // a ValidationException.
      Map<String, String> checkpoint = null;

      // A job claim must exist for the JobId
      JobValidation.INSTANCE.validateJobClaimExists(jobId);

      // Loaded only after the existence check above, so the claim's job type and job name are
      // available for the next validations.
      JobClaimDTO jobClaim = JobClaimDao.INSTANCE.getAll("JobOrchestrator", jobId);
      // Only stream jobs are supported for this operation
      JobValidation.INSTANCE.validateJobTypeIsStream(jobClaim.getJobType());

      JobValidation.INSTANCE.validateJobConfigExists(jobClaim.getJobName());
      JobDTO job = JobDao.INSTANCE.getAll("JobOrchestrator", jobClaim.getJobName());
      JobValidation.INSTANCE.validateTargetConnections(job, jobClaim.getJobType());

      // Each checkpoint stage overwrites checkpoint, so when several are configured the last one
      // read is returned.
      for (JobPipelineStageDTO jobPipelineStage : job.getPipeline().getStages()) {
        // Look to see if a checkpoint pipeline stage was configured
        if (jobPipelineStage.isCheckpointStageIndicator()) {
          String databaseType = job.getSource().getDatabase().getDatabaseType();
          // The reader factory is picked from the source database type's connector type, while the
          // reader itself receives the checkpoint stage to locate the stored checkpoint.
          CheckpointReader checkpointReader =
              CheckpointReaderFactoryProvider.INSTANCE
                  .getCheckpointFactory(
                      ServiceUtils.INSTANCE.getConnectorType(databaseType))
                  .getInstance(jobId, jobClaim.getJobType(), databaseType, jobPipelineStage);
          checkpoint = checkpointReader.getCheckpoint();
        }
      }

      // An empty map is treated the same as no checkpoint at all.
      if (checkpoint == null || checkpoint.isEmpty()) {
        throw new ValidationException(
            "No checkpoint was found within the target|checkpoint database");
      }

      String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(checkpoint);

      LOGGER.info("Instance: {} successfully returned the latest checkpoint for JobId: {}",
          instanceId, jobId);
      return result;

    } catch (Exception e) {
      // Validation failures raised above pass through with their own message; anything else, such
      // as a JSON or Redis error, is wrapped with the JobId.
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      }

      throw new ValidationException(e,
          "Could not return the latest checkpoint for JobId: " + jobId);
    }
  }

  /**
   * Writes a user-supplied JSON object of string fields as a Redis hash into the checkpoint
   * database of every checkpoint stage of the job.
   */
  public void save(String jobId, String checkpointValues) throws RedisConnectException {
    LOGGER.info("Instance: {} will attempt to save the checkpoint for JobId: {}", instanceId,
        jobId);
    try {

      // An existing, non-stopped job cannot have checkpoint(s) manually saved to it
      if (JobClaimDao.INSTANCE.getJobStatus("JobManager", jobId) != null) {
        JobValidation.INSTANCE.validateJobIsNotMemberStagedSet(jobId);
        JobValidation.INSTANCE.validateJobIsMemberStoppedSet(jobId);
      } else {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Instance: {} will save checkpoint for new job with JobId: {}", instanceId,
              jobId);
        }

      }

      if (ServiceUtils.INSTANCE.isTask(jobId)) {
        throw new ValidationException("Initial load tasks are not valid for this operation");
      }

      String jobType;
      // The job type is inferred from the id itself because a new job may have no claim to read it
      // from.
      if (ServiceUtils.INSTANCE.isJobPartitioned(jobId)) {
        jobType = ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name();
      } else {
        jobType = ConnectorConstants.JOB_TYPE.STREAM.name();
      }

      String jobName = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, jobType);
      JobValidation.INSTANCE.validateJobConfigExists(jobName);
      JobDTO job = JobDao.INSTANCE.getAll("JobOrchestrator", jobName);
      JobValidation.INSTANCE.validateTargetConnections(job, jobType);

      // The REDIS connector provider is cast to the concrete provider; its cached connections are
      // keyed by job name and released in the finally block below.
      RedisConnectionProvider connectionProvider =
          (RedisConnectionProvider) ConnectionFactoryProvider.INSTANCE
              .getInstanceByType(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name());

      try {

        for (JobPipelineStageDTO jobPipelineStage : job.getPipeline().getStages()) {
          // Look to see if a checkpoint pipeline stage was configured
          if (jobPipelineStage.isCheckpointStageIndicator()) {
            // Fallback: a blank or null checkpoint database type means the stage's own target
            // database holds the checkpoint.
            DatabaseDTO checkpointDatabase = jobPipelineStage.getCheckpointDatabase();

            // when checkpoint database is NOT specified in job pipeline-stage configuration, use target db as checkpoint db
            if (checkpointDatabase.getDatabaseType() == null
                || checkpointDatabase.getDatabaseType().isBlank()) {
              checkpointDatabase = jobPipelineStage.getDatabase();
            }

            if (!ConnectorConstants.SUPPORTED_SOURCES_ALL.REDIS.name()
                .equals(checkpointDatabase.getDatabaseType())) {
              throw new ValidationException("Only Redis is supported as a checkpoint database");
            }

            // Parsed afresh for each stage, so the connect:name added below for one stage never
            // carries into the next.
            @SuppressWarnings("unchecked")
            Map<String, String> checkpoint =
                objectMapper.readValue(checkpointValues, HashMap.class);

            RedisModulesCommands redisCommands =
                connectionProvider.getConnection(jobName, jobType, "JobOrchestrator",
                    CredentialsUtils.CONNECTION_TYPE.VALIDATION_TARGET.name(), checkpointDatabase)
                    .sync();

            /*
             * When the provided checkpoint already contains the connect:name field, it is saved under that name
             */
            if (checkpoint.containsKey("connect:name")) {
              // The hash is written under the caller's own key as given, with no expiry and no
              // transaction.
              redisCommands.hset(checkpoint.get("connect:name"), checkpoint);
            } else {

              String checkPointName;
              // With transactions enabled the name gets a ":{manual-skip}" suffix; in Redis
              // Cluster the braces form a hash tag, so the key's slot is computed from
              // "manual-skip" alone.
              if (jobPipelineStage.isCheckpointTransactionsEnabled()) {
                checkPointName =
                    ServiceUtils.INSTANCE.createCheckpointName(jobId) + ":{manual-skip}";
              } else {
                checkPointName = ServiceUtils.INSTANCE.createCheckpointName(jobId);
              }
              // The key is also stored inside the hash, which lets delete find it later by
              // searching the checkpoint index for connect:name.
              checkpoint.put("connect:name", checkPointName);

              if (jobPipelineStage.isCheckpointTransactionsEnabled()) {
                // Save the checkpoint within a transaction, expiring it after 3 hours
                redisCommands.multi();
                redisCommands.hset(checkPointName, checkpoint);
                redisCommands.expire(checkPointName, 3 * 60 * 60);
                redisCommands.exec();
              } else {
                // The checkpoint was manually provided by a user and should be the only one being saved
                redisCommands.hset(checkPointName, checkpoint);
              }
            }
          }

        }

      } finally {

        // Runs whether the writes succeeded or failed, so connections opened for this job name are
        // released either way.
        if (connectionProvider != null) {
          // Shutdown cached connections
          connectionProvider.closeCachedConnections(jobName);
          connectionProvider.shutdownCachedRedisClient(jobName);
        }
      }

    } catch (Exception e) {
      // Same rule as getLatest: RedisConnectException types keep their message, other errors are
      // wrapped with the JobId.
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      }

      throw new ValidationException(e,
          "Could not save checkpoint for JobId: " + jobId);
    }

    LOGGER.info("Instance: {} successfully saved the checkpoint for JobId: {}", instanceId, jobId);
  }

  /**
   * Removes the checkpoints of every claim of a job name, one checkpoint key or index per
   * partition, once all claims are staged-free, stopped and unowned.
   */
  public void delete(String jobName) throws RedisConnectException {
    LOGGER.info("Instance: {} will attempt to delete the checkpoint(s) for JobName: {}", instanceId,
        jobName);
    try {
      Set<JobClaimDTO> jobClaims =
          JobClaimDao.INSTANCE.getAllJobClaimsByJobName("JobOrchestrator", jobName);

      // With no claims there is nothing to identify the job type, so the call fails before any
      // validation or deletion.
      if (jobClaims.isEmpty()) {
        throw new ValidationException("Job claim(s) for JobName: " + jobName + " do not exist");
      }

      String jobType = null;
      // Every claim must pass all three checks before anything is unlinked; jobType ends up as the
      // type of the last claim iterated.
      for (JobClaimDTO jobClaim : jobClaims) {
        String jobId = jobClaim.getJobId();
        JobValidation.INSTANCE.validateJobIsNotMemberStagedSet(jobId);
        JobValidation.INSTANCE.validateJobStatusIsStopped(jobId);
        JobValidation.INSTANCE.validateJobOwnerUnassigned(jobId);
        jobType = jobClaim.getJobType();
      }

      JobValidation.INSTANCE.validateJobConfigExists(jobName);
      JobDTO job = JobDao.INSTANCE.getAll("JobOrchestrator", jobName);
      JobValidation.INSTANCE.validateTargetConnections(job, jobType);

      RedisConnectionProvider connectionProvider =
          (RedisConnectionProvider) ConnectionFactoryProvider.INSTANCE
              .getInstanceByType(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name());

      try {

        for (JobPipelineStageDTO jobPipelineStage : job.getPipeline().getStages()) {
          // Look to see if a checkpoint pipeline stage was configured
          if (jobPipelineStage.isCheckpointStageIndicator()) {
            DatabaseDTO checkpointDatabase = jobPipelineStage.getCheckpointDatabase();

            // when checkpoint database is NOT specified in job pipeline-stage configuration, use target db as checkpoint db
            if (checkpointDatabase.getDatabaseType() == null
                || checkpointDatabase.getDatabaseType().isBlank()) {
              checkpointDatabase = jobPipelineStage.getDatabase();
            }

            // Partition numbers run from 1 to getPartitions(); for PARTITIONED_STREAM with 3
            // partitions this builds ids for partitions 1, 2 and 3, while other types build the
            // same unpartitioned id on each pass.
            for (int i = 1; i < job.getPartitions() + 1; i++) {
              String jobId;
              if (ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name().equals(jobType)) {
                jobId = ServiceUtils.INSTANCE.addJobPartitionNamespace(jobName, i);
              } else {
                jobId = ServiceUtils.INSTANCE.addJobNamespace(jobName);
              }

              RedisModulesCommands redisCommands =
                  connectionProvider
                      .getConnection(jobName, jobType, jobPipelineStage.getStageName(),
                          CredentialsUtils.CONNECTION_TYPE.VALIDATION_TARGET.name(),
                          checkpointDatabase)
                      .sync();

              if (jobPipelineStage.isCheckpointTransactionsEnabled()) {
                String checkpointSecondaryIndexName =
                    ServiceUtils.INSTANCE.createCheckpointSecondaryIndexName(jobId);

                // FT.INFO fails with a RedisCommandExecutionException when the index does not
                // exist, and continue then moves to the next partition.
                try {
                  redisCommands.ftInfo(checkpointSecondaryIndexName);
                } catch (RedisCommandExecutionException e) {
                  // No checkpoint index currently exists, nothing to clean for this job id
                  continue;
                }

                // Each indexed document holds its checkpoint key in connect:name, as save() writes
                // it. Those keys, at most one per hash slot, are unlinked before the index is
                // dropped.
                SearchResults<String, String> results =
                    redisCommands.ftSearch(checkpointSecondaryIndexName, "*",
                        SearchOptions.builder().limit(0L, CheckpointReader.MAX_REDIS_HASH_SLOTS).build());
                // Guards against a null or empty result before unlinking; the index is still
                // dropped afterwards.
                if (results != null && !results.isEmpty()) {
                  for (Document<String, String> result : results) {
                    // delete actual checkpoint name document
                    redisCommands.unlink(result.get("connect:name"));
                  }
                }

                // stop tracking deleted checkpoints index
                redisCommands.ftDropindex(checkpointSecondaryIndexName);
              } else {
                // Build the standard checkpoint name
                String checkPointName = ServiceUtils.INSTANCE.createCheckpointName(jobId);

                // delete actual checkpoint
                redisCommands.unlink(checkPointName);
              }
            }

          }

        }

      } finally {

        if (connectionProvider != null) {
          // Shutdown cached connections
          connectionProvider.closeCachedConnections(jobName);
          connectionProvider.shutdownCachedRedisClient(jobName);
        }
      }

    } catch (Exception e) {
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      }

      throw new ValidationException(e,
          "Could not delete checkpoint(s) for JobName: " + jobName);
    }

    LOGGER.info("Instance: {} successfully deleted checkpoint(s) for JobName: {}", instanceId,
        jobName);
  }
}
