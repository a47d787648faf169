package com.redis.connect.pipeline.producer.load.impl;

import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.exception.StopJobException;
import com.redis.connect.exception.StopJobHandledException;
import com.redis.connect.exception.UnrecoverableSourceConnectionException;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;
import com.redis.connect.utils.ConnectExceptionUtils;

import dev.failsafe.Failsafe;

import org.apache.commons.lang3.time.StopWatch;

/**
 * The base implementation for an initial load job producer
 *
 * Each such job producer extends this class and provides their implementation of how to publish events
 */
public abstract class BaseInitialLoadJobProducer extends BaseJobProducer {

  // Select Query to issue against the source
  protected Object selectQuery;
  // Last successfully processed record
  protected Object lastSuccessfullyProcessedRecord;
  // Number of total published events to the pipeline
  protected int publishedEventsCounter = 0;


  public BaseInitialLoadJobProducer(JobSourceDTO jobSourceDTO,
                                    String jobId,
                                    String jobType, int partitions) {
    super(jobSourceDTO, jobId, jobType, partitions);
  }

  /**
   * Implements the Java Thread's run method in order to start fetching and processing data from the
   * source connection
   */
  @Override
  public void run() {
    // selectQuery may be null; in that case the start log leaves out the query.
    if (selectQuery != null) {
      LOGGER.info("Instance: {} JobId: {} started initial load using Query: {}", this.instanceId, jobId, selectQuery);
    } else {
      LOGGER.info("Instance: {} JobId: {} started initial load", this.instanceId, jobId);
    }
    // Read in the finally block: true removes the job as COMPLETED, false removes it as FAILED.
    boolean isTaskComplete = false;

    StopWatch watch = new StopWatch();
    watch.start();
    try {
      while (!(isTaskComplete)) {
        // While the job is not STARTED the loop only sleeps. An interrupt ends the load with the
        // task still incomplete, without the completion log.
        if (!BaseJobProducer.State.STARTED.equals(state.get())) {

          /* Sleeping intermittently the initial load extractor while the job is not in the started state
           */
          try {
            Thread.sleep(jobSourceDTO.getIntermittentEventSleepDuration());
          } catch (InterruptedException ie) {
            throw ie;
          }
        } else {
          try {
            long numEventsPublished = publishEvents();
            // -1 asks for another publish pass. Any other result, including 0, ends the load.
            if (numEventsPublished == ESCAPE_CODE) {
              continue;
            }
            else {
              isTaskComplete = true;
            }
          } catch (StopJobException stopJobException) {
            // Bubbling exception to caller
            throw stopJobException;
          } catch (InterruptedException ie) {
            throw ie;
          } catch (Exception e) {
            LOGGER.info("Initial load job threw exception '{}' while publishing events. Instance: '{}' JobId: '{}'",
                e, instanceId, jobId);
            // The counter is compared before it is incremented. With a maximum of 3, failures seen
            // at counts 0, 1 and 2 restart the connection, and the fourth throws, reporting 4
            // attempts. Once bypass is set, no restart is tried and every failure throws.
            if (!bypassRecoveryAttemptsEnabled && (jobSourceDTO.getSourceConnectionMaxRetryAttempts()
                    > pollRetryAttempts++)) {
              LOGGER.info("Attempting to restart source connection for instance '{}' and job '{}'. Poll retry attempts: {} of {}",
                  instanceId, jobId, pollRetryAttempts,
                  jobSourceDTO.getSourceConnectionMaxRetryAttempts());
              // Failsafe executes a synchronous function with retries using a RetryPolicy
              Failsafe.with(retryPolicy).run(this::restartSourceConnection);
            } else {
              bypassRecoveryAttemptsEnabled = true;
            }
            if (bypassRecoveryAttemptsEnabled) {
              // Caught by the outer handler, which logs the last processed record. The finally
              // block then removes the job as FAILED.
              throw new UnrecoverableSourceConnectionException(e, "Could not recover source connection after " +
                  pollRetryAttempts + " retry attempts");
            }
          }
        }
      }
      jobPipeline.allowJobPipelineToReachFullCapacity();
      watch.stop();
      LOGGER.info("Instance: {} JobId: {} completed with TotalRecords: {} published in Duration: {} milliseconds",
          instanceId, jobId, publishedEventsCounter, watch.getTime());
   } catch (StopJobHandledException e) {
     // Ignore this exception as it was handled on entry and not propagated
    } catch (InterruptedException ie) {
    } catch (Exception e) {
      // Using logError since we catch an Exception and do not propagate it, providing information about the last
      // processed record
      ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " " +
          "will attempt to remove JobId: " + jobId + " for manual analysis. Last successfully processed Record: " +
          lastSuccessfullyProcessedRecord);
    } finally {
      // Runs on every exit, so a job that is not stopped is always removed, whether it finished or
      // failed.
      try {
        // Validates that the job was not stopped in order to bypass job removal attempt
        if (!validateJobIsStopped()) {
          if (isTaskComplete) {
            // Since the job was completed - removing the job.
            JobManagerProvider.INSTANCE.getInstance().removeJob
                (jobId, false, true, false, ConnectorConstants.JOB_CLAIM_TRANSITIONS.COMPLETED.name());
          } else {
            // A failure occurred causing the publish to stop
            JobManagerProvider.INSTANCE.getInstance().removeJob
                (jobId, false, false, false, ConnectorConstants.JOB_CLAIM_TRANSITIONS.FAILED.name());
          }
        }
      } catch (StopJobException e) {
        // ignore as it should have been handled at this point
      }
    }
  }

}
