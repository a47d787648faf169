/*
 * Serves job claim queries and job claim deletion for the manager, returning claim sets as
 * pretty-printed JSON. getJobClaims lists the claims of one job name, and getJobClaimsByStatus
 * lists staged, stopped or both kinds of claims through the job manager. delete first removes the
 * job's checkpoints via JobCheckpointBO. It then validates each claim, lets the source-type job
 * producer clean up the source database, deletes the claim and removes it from the stopped set.
 * The isStartTransition flag silences the logs and tolerates a job name that has no claims yet.
 */
package com.redis.connect.cluster.bo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.cluster.validation.JobValidation;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.producer.JobProducerFactoryProvider;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;
import com.redis.connect.utils.ServiceUtils;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * The BO class responsible for implementing validation(s) to perform various operations on job
 * claim(s)
 * 
 * Note: If a non-existent JobId or JobName is passed for any of these operations, an exception will be thrown
 *
 */

@Validated
@Service
public class JobClaimBO {

  private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
  private static final String instanceId =
      ManagementFactory.getRuntimeMXBean().getName();

  /**
   * Injected bean that removes the checkpoints of a job name; calls through this field use the
   * instance, not the class of the same name.
   */
  @Autowired
  JobCheckpointBO JobCheckpointBO;

  @Autowired
  private ObjectMapper objectMapper;

  /**
   * Returns every claim of a job name as JSON, failing with a ValidationException when there are
   * none.
   */
  public String getJobClaims(String jobName) throws RedisConnectException {
    LOGGER.info("Instance: {} will attempt to return job claim(s) for JobName: {}", instanceId,
        jobName);
    try {
      Set<JobClaimDTO> jobClaims =
          JobClaimDao.INSTANCE.getAllJobClaimsByJobName("JobOrchestrator", jobName);
      if (jobClaims.isEmpty()) {
        throw new ValidationException("Job claim(s) for JobName: " + jobName + " do not exist");
      }

      String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jobClaims);

      LOGGER.info("Instance: {} successfully returned job claim(s) for JobName: {}", instanceId,
          jobName);
      return result;

    } catch (Exception e) {
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      }

      throw new ValidationException(e,
          "Could not find job claim(s) for JobName: " + jobName);
    }
  }

  public String getJobClaimsByStatus(String jobStatus) throws RedisConnectException {
    LOGGER.info("Instance: {} will attempt to return all job claims with JobStatus: {}", instanceId,
        jobStatus);
    try {

      // Matching is case-insensitive, so "stopped" selects the STOPPED list; a null status fails
      // here and is wrapped into a ValidationException.
      jobStatus = jobStatus.toUpperCase();

      List<JobClaimDTO> jobClaims;
      // "ALL" returns the combined staged-and-stopped list; any other value than ALL, STAGED or
      // STOPPED is rejected below.
      if (jobStatus.equals("ALL")) {
        jobClaims = JobManagerProvider.INSTANCE.getInstance().stagedAndStoppedJobsList();
      } else if (jobStatus.equals(ConnectorConstants.JOB_STATUS.STAGED.name())) {
        jobClaims = JobManagerProvider.INSTANCE.getInstance().stagedJobsList();
      } else if (jobStatus.equals(ConnectorConstants.JOB_STATUS.STOPPED.name())) {
        jobClaims = JobManagerProvider.INSTANCE.getInstance().stoppedJobsList();
      } else {
        throw new ValidationException("Invalid JobStatus: " + jobStatus);
      }

      String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jobClaims);

      LOGGER.info("Instance: {} successfully returned all job claims with JobStatus: {}", instanceId,
          jobStatus);
      return result;

    } catch (Exception e) {
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      }

      throw new ValidationException(e,
          "Could not return all job claims with Status: " + jobStatus);
    }
  }

  /**
   * Deletes the checkpoints and claims of a job name; when isStartTransition is true nothing is
   * logged and an empty claim set is allowed, so only the config check runs.
   */
  public void delete(String jobName, boolean isStartTransition) throws RedisConnectException {
    if (!isStartTransition) {
      LOGGER.info("Instance: {} will attempt to delete job claim(s) for JobName: {}", instanceId,
          jobName);
    }
    try {
      Set<JobClaimDTO> jobClaims =
          JobClaimDao.INSTANCE.getAllJobClaimsByJobName("JobOrchestrator", jobName);
      
      if (!isStartTransition) {
        if (jobClaims.isEmpty()) {
          throw new ValidationException("Job claim(s) for JobName: " + jobName + " do not exist");
        }
      }
      

      // The job config must exist
      JobValidation.INSTANCE.validateJobConfigExists(jobName);

      // Checkpoints are removed before any claim, and JobCheckpointBO.delete applies the same
      // staged, stopped and owner checks first, so a running job fails there before anything is
      // deleted.
      if (!jobClaims.isEmpty()) {
        JobCheckpointBO.delete(jobName);
      }

      JobDTO job = JobDao.INSTANCE.getAll("JobOrchestrator", jobName);

      for (JobClaimDTO jobClaim : jobClaims) {
        String jobId = jobClaim.getJobId();
        // Rechecked per claim because the claim, not only its checkpoints, is about to be removed.
        JobValidation.INSTANCE.validateJobIsNotMemberStagedSet(jobId);
        JobValidation.INSTANCE.validateJobStatusIsStopped(jobId);
        JobValidation.INSTANCE.validateJobOwnerUnassigned(jobId);

        // Let the job's producer clean up what it created in the source database
        cleanSourceDatabase(job, jobId, jobClaim.getJobType());

        JobClaimDao.INSTANCE.delete("JobOrchestrator", jobId);

        // Remove job from stoppedJobsSet
        ServiceDao.INSTANCE.removeJobFromStoppedJobsSet("JobOrchestrator", jobId);

      }

    } catch (Exception e) {
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      }

      throw new ValidationException(e,
          "Could not delete job claim(s) for JobName: " + jobName);
    }
    
    if (!isStartTransition) {
      LOGGER.info("Instance: {} successfully deleted job claim(s) for JobName: {}", instanceId,
          jobName);
    }
  }

  /**
   * Builds the producer for the source connector type with the job's source and partition count,
   * then delegates cleanup to it; any exception reaches delete's catch and is wrapped there.
   */
  private void cleanSourceDatabase(JobDTO job, String jobId, String jobType) throws Exception {
    // Build the job producer for the source database type and let it clean up the source database
    String databaseType = job.getSource().getDatabase().getDatabaseType();
    BaseJobProducer jobProducer =
        (BaseJobProducer) JobProducerFactoryProvider.INSTANCE
            .getJobProducerFactory(ServiceUtils.INSTANCE.getConnectorType(databaseType))
            .getInstance(jobId, jobType, databaseType, job.getSource(),
                job.getPartitions());
    jobProducer.cleanSourceDatabase();
  }
}
