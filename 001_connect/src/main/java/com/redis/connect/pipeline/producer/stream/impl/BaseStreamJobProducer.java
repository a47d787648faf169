package com.redis.connect.pipeline.producer.stream.impl;

import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.cluster.service.OpenTelemetryProvider;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.exception.StopJobException;
import com.redis.connect.exception.StopJobHandledException;
import com.redis.connect.exception.UnrecoverableSourceConnectionException;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.connect.utils.PropertiesReaderUtils;

import dev.failsafe.Failsafe;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongHistogram;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.sdk.internal.AttributesMap;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base implementation for a stream job producer
 *
 * Each such job producer extends this class and provides their implementation of how to publish events
 *
 * Object type given to each method denotes a data source provider specific entity
  */
public abstract class BaseStreamJobProducer<R> extends BaseJobProducer {

  /**
   * A separate named logger, so per-record pipeline tracing can be enabled apart from the class
   * logger.
   */
  private static final Logger LOGGER_PIPELINE = LoggerFactory.getLogger("redis-connect-pipeline");

  private Tracer telemetryTracer;
  private LongHistogram events;
  /**
   * Holds at most two entries: the job type and the database type put in the constructor.
   */
  private Attributes attributes = AttributesMap.create(2, 64);

  public BaseStreamJobProducer(JobSourceDTO jobSourceDTO, String jobId, String jobType, int partitions) {
    super(jobSourceDTO, jobId, jobType, partitions);
    ((AttributesMap)attributes).put(OpenTelemetryProvider.jobTypeKey, jobName);
    ((AttributesMap)attributes).put(OpenTelemetryProvider.databaseTypeKey, jobSourceDTO.getDatabase().getDatabaseType());
    Meter telemetryMeter
      = OpenTelemetryProvider.INSTANCE.getInstance().getMeter("com.redis.connect");
    events = telemetryMeter.histogramBuilder(OpenTelemetryProvider.Operation.INPUT.tag()).ofLongs().build();
    // If the revision cannot be read, the tracer is created without a version instead of failing
    // the producer.
    try {
      String revision = (String) PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision");
      telemetryTracer = OpenTelemetryProvider.INSTANCE.getInstance().getTracer("com.redis.connect", revision);
    } catch (IOException ioe) {
      LOGGER.warn("JobProducer for JobId:{} encountered exception getting revision property - not using", jobId);
      telemetryTracer = OpenTelemetryProvider.INSTANCE.getInstance().getTracer("com.redis.connect");
    }
  }

  /**
   * Null or an empty list means nothing was polled. An InterruptedException makes publishEvents
   * return -1.
   */
  protected abstract List<R> poll() throws Exception;
  /**
   * Returning true skips the record: it is neither published nor counted.
   */
  protected abstract boolean prePublishProcess(R record) throws Exception;
  protected abstract void publish(R record) throws Exception;
  /**
   * Receives the number of records already published in this batch, so the first call gets 0. Its
   * return value is not used.
   */
  protected abstract boolean postPublishProcess(int publishedBatchedEventsCounter) throws Exception;
  /**
   * Receives the count of published records, excluding bypassed ones. An interrupt here makes
   * publishEvents return -1.
   */
  protected abstract void endOfBatchProcess(int publishedBatchedEventsCounter) throws Exception;
  protected abstract String getSourceKey(R record);
  protected abstract long getSourceTxTime(R record);
  /**
   * Defaults to 0 for sources without a transaction sequence.
   */
  protected long getSourceTxSequence(R changeRecord) {
    return 0;
  };

  /**
   * Implements the Java Thread's run method in order to start fetching and processing changed-data events from the source connection
   */
  @Override
  public void run() {
    // The outer try ends the thread quietly when a StopJobException reaches it.
    try {
      try {
        while (true) {
          if (!BaseJobProducer.State.STARTED.equals(state.get())) {
            try {
              Thread.sleep(jobSourceDTO.getIntermittentEventSleepDuration());
            } catch (InterruptedException ie) {
              break;
            }
          } else {
            // Before emitting records to the replication pipeline, validate that this instance is the owner of the job
            Object jobOwner = JobClaimDao.INSTANCE.getJobOwner("JobManager", jobId);
            // Ownership is checked before every publish pass. An UNASSIGNED job only waits,
            // without a warning.
            if (!this.instanceId.equals(jobOwner)) {
              if (!"UNASSIGNED".equals(jobOwner)) {
                LOGGER.warn("Instance: {} attempted to publish changed-data events to JobId: {} replication pipeline although the " +
                    "job owner is Instance: {}. This attempt was bypassed. If this does not resolve after a few iterations, " +
                    "stopping the job and performing manual analysis is recommended ",  this.instanceId, jobId, jobOwner);
              }
              try {
                Thread.sleep(jobSourceDTO.getIntermittentEventSleepDuration());
              } catch (InterruptedException ie) {
                break;
              }
            } else {
              long numEventsPublished = publishEvents();
              // 0 means nothing was published, which includes a batch where every polled record
              // was bypassed; the thread waits one poll interval. A positive count polls again at
              // once.
              if (numEventsPublished == 0) {
                // No events were polled from the changed-data source, pausing before next attempt
                try {
                  Thread.sleep(jobSourceDTO.getPollSourceInterval());
                } catch (InterruptedException ie) {
                  break;
                }
              }
              else if (numEventsPublished == ESCAPE_CODE) {
                // -1 means interrupted. The job is stopped unless it is already stopped, and then
                // the loop ends.
                if (!validateJobIsStopped()) {
                  // Based on the return code, the changed data producer will attempt to stop the job
                  JobManagerProvider.INSTANCE.getInstance().stopJob(jobId, false, false, false);
                }
                break;
              }
            }
          }
        }
      } catch (StopJobException stopJobException) {
        // Bubbling exception to the outer handler
        throw stopJobException;
      } catch (Exception e) {
        // Any other failure stops the job here, and StopJobHandledException is then thrown to mark
        // the stop as already handled.
        ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + this.instanceId + " " +
            "will attempt to stop JobId: " + jobId + " for manual analysis");
        ConnectExceptionUtils.INSTANCE.handleStopJobDueToException(e, jobId, jobType, false);
        throw new StopJobHandledException(jobId);
      }
    } catch (StopJobException stopJobException) {
      // The job is being stopped, ending the producer thread
    }
  }

  /**
   * Records the size of each polled batch, before any bypass, as a histogram value inside a span
   * named after the job.
   */
  private void reportOtelMetrics(int capacity) {
    // A call to OpenTelemetry to report on number of events processed
    Span metricSpan = telemetryTracer.spanBuilder(jobId).setSpanKind(SpanKind.SERVER).startSpan();
    Context metricContext = Context.current().with(metricSpan);
    try (Scope scope = metricContext.makeCurrent()) {
      events.record(capacity, attributes);
    } finally {
      metricSpan.end();
    }
  }

  /**
   * This method traverses batches of changed-data events and attempts to publish it to the pipeline.
   * @return Number of processed events
   * @throws Exception If an exception occurs while attempting to publish changed-data events to the pipeline
   */
  @Override
  public long publishEvents() throws Exception {

    List<R> sourceChangedDataRecordList = null;
    try {
      // Poll the changed-data source and establish connectivity upon failure
      sourceChangedDataRecordList = poll();
      // Reset poll retry attempts counter in case we experienced successful poll after previous failures
      pollRetryAttempts = 0;
    } catch (InterruptedException ie) {
      // Discontinuing the polling of changed-data records cleanly in case of an interrupt
      return ESCAPE_CODE;
    } catch (Exception e) {
      // Only the first failure in a run of failures is logged. The counter is reset after any
      // successful poll.
      if (pollRetryAttempts == 0) {
        // Logging only the first failing attempt to avoid clutter in the log
        ConnectExceptionUtils.INSTANCE.logWarning(LOGGER, e, "Instance: " + instanceId + " JobId: " + jobId +
            " failed while polling the source. " + jobSourceDTO.getSourceConnectionMaxRetryAttempts() + " attempts will be made " +
            "to reconnect");
      }
      // Compared before incrementing. With a maximum of 3, failures at counts 0, 1 and 2 restart
      // the connection, and the fourth throws, reporting 4 attempts. After a restart the list
      // stays null, so 0 is returned.
      if (jobSourceDTO.getSourceConnectionMaxRetryAttempts() <= pollRetryAttempts++) {
        throw new UnrecoverableSourceConnectionException(e, "Could not recover source connection after " +
            pollRetryAttempts + " retry attempts");
      }
      // Failsafe executes a synchronous function with retries using a RetryPolicy
      Failsafe.with(retryPolicy).run(this::restartSourceConnection);
    }

    if (sourceChangedDataRecordList == null || (sourceChangedDataRecordList.isEmpty())) {
      // Have not detected new records coming from the changed-data source, returning without publishing to the pipeline
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Instance: {} JobId: {} polled no new records", this.instanceId, jobId);
      }
      return 0;
    } else {
      int publishedBatchedEventsCounter = 0;
      // The full polled size, bypassed records included, so capacity is checked for the whole
      // batch.
      int maxRequiredCapacity = sourceChangedDataRecordList.size();
      reportOtelMetrics(maxRequiredCapacity);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Instance: {} JobId: {} polled {} records", this.instanceId, jobId, maxRequiredCapacity);
      }
      // Both checks run once per batch, before any record is published.
      validateJobPipelineHasCapacity(maxRequiredCapacity);
      validateJobPipelineAvailability();
      try {
        // An InterruptedException from publish or postPublishProcess is not turned into -1; like
        // any other failure here, it stops the job.
        for (R changedDataRecord : sourceChangedDataRecordList) {
          boolean isPublishBypassed;
          // Subclass can implement logic driving prevention of publishing of row to pipeline (such as Job Filter
          // execution)
          try {
            isPublishBypassed = prePublishProcess(changedDataRecord);
          } catch (InterruptedException ie) {
            // Discontinuing the polling of changed-data records cleanly in case of an interrupt
            return ESCAPE_CODE;
          }
          // Not emitting changed data row to the pipeline after pre-publish logic verified that bypassing of publish
          // is required
          if (isPublishBypassed) {
            continue;
          }

          populateSourceTxTimeSequence(changedDataRecord);

          // Publishing the changed-data events to the pipeline
          if (LOGGER_PIPELINE.isDebugEnabled()) {
            LOGGER_PIPELINE.debug("Instance: {} JobId: {} PRODUCER - Key: {} - will begin pipeline", this.instanceId,
                jobId, getSourceKey(changedDataRecord));
          }

          publish(changedDataRecord);

          // Subclass can implement specific logic following the publish to the pipeline, such as committing
          // the transaction which generated the publish
          postPublishProcess(publishedBatchedEventsCounter);
          // Incremented after postPublishProcess, so that call sees the count before this record.
          publishedBatchedEventsCounter++;
        }

        // Subclass can implement logic following the publish of the entire batch such committing the offset for all
        // polled records (might not be the underlying data source requirement)
        try {
          endOfBatchProcess(publishedBatchedEventsCounter);
        } catch (InterruptedException ie) {
          // Discontinuing the polling of changed-data records cleanly in case of an interrupt
          return ESCAPE_CODE;
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Instance: {} JobId: {} processed {} out of {} polled records", this.instanceId, jobId,
              publishedBatchedEventsCounter, maxRequiredCapacity);
        }

      } catch (StopJobHandledException stopJobHandledException) {
        // Rethrown unchanged so the next catch does not handle the stop a second time.
        throw stopJobHandledException;
      } catch (Exception e) {
        ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + this.instanceId + " " +
            "will attempt to stop JobId: " + jobId + " for manual analysis");
        ConnectExceptionUtils.INSTANCE.handleStopJobDueToException(e, jobId, jobType, false);
        throw new StopJobHandledException(jobId);
      }
      // Counts only published records, so it can be 0 for a non-empty batch.
      return publishedBatchedEventsCounter;
    }
  }

  /**
   * Does nothing unless time sequencing is enabled for the source. Strategies other than
   * pass-through derive the sequence from the transaction time.
   */
  private void populateSourceTxTimeSequence(R changedDataRecord) {
    if (jobSourceDTO.isSourceTransactionTimeSequenceEnabled()) {
      if (timeSequenceStrategy.isPassThroughStrategy()) {
        timeSequenceStrategy.setLastSourceTxTime(getSourceTxTime(changedDataRecord));
        // For now, time-sequence enabled records will contain sequence of 0, to be used as is by the strategy
        timeSequenceStrategy.setLastSourceTxSequence(getSourceTxSequence(changedDataRecord));
      }
      else {
        timeSequenceStrategy.calculateSequence(getSourceTxTime(changedDataRecord));
      }
    }
  }
}
