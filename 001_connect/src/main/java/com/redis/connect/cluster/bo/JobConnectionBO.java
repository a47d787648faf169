/*
 * Checks that a stored job's source and target connections work. The job is first confirmed to
 * exist, then loaded under the "JobOrchestrator" key and passed to JobValidation for the source
 * check and then the target check, both for the STREAM job type. Any failure that is not already a
 * RedisConnectException is wrapped in a ValidationException naming the job.
 */
package com.redis.connect.cluster.bo;

import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.validation.JobValidation;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.utils.ServiceUtils;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * JobConnectionBO - validation of job source and target connections
 */
@Validated
@Service
public class JobConnectionBO {

  private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

  /**
   * The JVM's runtime name, computed once per class load, marks every log line with the instance
   * that did the work.
   */
  private static final String instanceId =
      ManagementFactory.getRuntimeMXBean().getName();

  public JobConnectionBO() {
  }
  

  /**
   * Validate the source and target connections for a job
   * @param jobName
   * @throws ValidationException Thrown if there is exception is validation.
   */
  public void validateSourceAndTarget(String jobName) throws RedisConnectException {

    LOGGER.info("Instance: {} will attempt to validate source and target connections for JobName: {}", instanceId, jobName);

    try {

      // Runs before the lookup, so a missing config is reported by this check and no lookup or
      // connection attempt is made.
      JobValidation.INSTANCE.validateJobConfigExists(jobName);
      JobDTO job = JobDao.INSTANCE.getAll("JobOrchestrator", jobName);

      // The source is checked under the job-namespaced name. If it fails, the target connections
      // are never tried.
      JobValidation.INSTANCE.validateSourceConnection(job.getSource(), ServiceUtils.INSTANCE.addJobNamespace(jobName), ConnectorConstants.JOB_TYPE.STREAM.name());
      JobValidation.INSTANCE.validateTargetConnections(job, ConnectorConstants.JOB_TYPE.STREAM.name());
    } catch (Exception e) {
      // Domain exceptions keep their own message. Any other exception is wrapped with its cause
      // and the job name.
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException)e;
      }
      throw new ValidationException(e, "Could not validate source and target connections for JobName: " + jobName);
    }

    LOGGER.info("Instance: {} successfully validated source and target connections for JobName: {}", instanceId, jobName);
  }
}
