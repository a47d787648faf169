/*
 * Deletes all stored metrics for one job through ClusterDao under the "JobOrchestrator" key.
 * Exceptions are translated the same way as in the other job operations, and the outcome is logged
 * with this JVM's instance name.
 */
package com.redis.connect.cluster.bo;

import com.redis.connect.cluster.dao.ClusterDao;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Job Metrics
 */
@Validated
@Service
public class JobMetricsBO {

  private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

  private static final String instanceId =
      ManagementFactory.getRuntimeMXBean().getName();

  public JobMetricsBO() {
  }
  

  /**
   * Delete all metrics for a job
   * @param jobName
   * @throws ValidationException Thrown if there is exception is validation.
   */
  public void deleteAll(String jobName) throws RedisConnectException {

    LOGGER.info("Instance: {} will attempt to delete all metrics for JobName: {}", instanceId, jobName);

    try {

      // No job-existence check runs first, so the name goes straight to the DAO.
      ClusterDao.INSTANCE.deleteJobMetrics("JobOrchestrator", jobName);
    } catch (Exception e) {
      // RedisConnectException passes through unchanged. Anything else becomes a
      // ValidationException with the original cause attached.
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException)e;
      }
      throw new ValidationException(e, "Could not delete metrics for JobName: " + jobName);
    }

    // Reached only when the deletion threw nothing.
    LOGGER.info("Instance: {} successfully deleted all metrics for JobName: {}", instanceId, jobName);
  }
}
