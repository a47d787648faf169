/*
 * Handles exceptions raised by Disruptor event-processing stages for one job's ChangeEventDTO
 * events. For a failed event it builds a checkpoint offset string, logs the event and each of its
 * dependent events, and adds one to an OpenTelemetry job-error counter inside a short span. A null
 * event gets only a generic error log. Every path, including start and shutdown failures, then
 * hands the throwable to ConnectExceptionUtils to stop the job. If that throws a StopJobException,
 * the handler rethrows it as a RuntimeException whose message says whether the job was stopped or
 * removed and whether that succeeded.
 */
package com.redis.connect.pipeline.event.handler.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lmax.disruptor.ExceptionHandler;
import com.redis.connect.cluster.service.OpenTelemetryProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.exception.StopJobException;
import com.redis.connect.exception.StopJobHandledException;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.connect.utils.PropertiesReaderUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.LongCounter;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomExceptionHandler implements ExceptionHandler<ChangeEventDTO> {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");

    private static final Logger LOGGER_PIPELINE = LoggerFactory.getLogger("redis-connect-pipeline");

    /**
     * JVM runtime name, used only to tag log lines and exception messages so entries from
     * different processes can be told apart.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    /**
     * Shared across all handlers and used only to serialize checkpoint maps to JSON.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private String jobId;

    private String jobType;

    private String checkpointName;

    /**
     * When true, the checkpoint name written into an event's checkpoint is derived per key instead
     * of being the plain checkpointName.
     */
    private boolean isCheckpointDistributedByHashSlot;

    private Tracer alertTracer;

    /**
     * Counter incremented once per failed non-null event.
     */
    private LongCounter error;

    public CustomExceptionHandler(String jobId, String jobType, String checkpointName, boolean isCheckpointDistributedByHashSlot) {

        this.jobId = jobId;
        this.jobType = jobType;
        this.checkpointName = checkpointName;
        this.isCheckpointDistributedByHashSlot = isCheckpointDistributedByHashSlot;

        Meter telemetryMeter = OpenTelemetryProvider.getInstance()
                    .getMeter("com.redis.connect");

        error = telemetryMeter.counterBuilder(OpenTelemetryProvider.Operation.JOB_ERROR.tag()).build();

        // The tracer is versioned with the POM revision when the properties can be read; on
        // IOException the tracer is obtained without a version, so construction still succeeds.
        try {
            String revision = (String) PropertiesReaderUtils.INSTANCE.readPOMProperties().get("revision");
            alertTracer = OpenTelemetryProvider.getInstance().getTracer("com.redis.connect", revision);
        } catch (IOException ioe) {
            LOGGER.warn("JobMonagaer initialization encountered exception getting revision property  - not using");
            alertTracer = OpenTelemetryProvider.getInstance().getTracer("com.redis.connect");
        }

    }

    @Override
    public void handleEventException(Throwable t, long sequence, ChangeEventDTO changeEvent) {
        
        if(changeEvent != null) {

            String offset = "UNKNOWN";

            //Fills in a missing checkpoint name and timestamp; offset stays UNKNOWN for an empty checkpoint
            Map<String, String> checkpoint = changeEvent.getCheckpoint();
            if(!checkpoint.isEmpty()) {
                // Existing connect:name and connect:timestamp entries are kept and only absent
                // ones are added, directly into the map returned by getCheckpoint.
                if(!checkpoint.containsKey("connect:name")) {

                    String key = changeEvent.getKey();
                    // Example: with hash-slot distribution on and key "order:1", the name comes
                    // from CheckpointReader.getDistributedCheckpointName(checkpointName,
                    // "order:1"); with distribution off, or with a null or empty key, it is
                    // checkpointName itself.
                    if(isCheckpointDistributedByHashSlot && key != null && !key.isEmpty()) {
                        checkpoint.put("connect:name", CheckpointReader.getDistributedCheckpointName(checkpointName, key));                       
                    } else {
                        checkpoint.put("connect:name", checkpointName);
                    }
                }
                if(!checkpoint.containsKey("connect:timestamp")) {
                    // Wall-clock milliseconds at the moment the failure is handled, not the time
                    // of the change.
                    checkpoint.put("connect:timestamp", String.valueOf(System.currentTimeMillis()));
                }

                try {
                    offset = objectMapper.writeValueAsString(checkpoint);
                } catch(JsonProcessingException jpe) {
                    offset = String.valueOf(checkpoint);
                }
            }
  
            // Dependent events are logged first, each with the parent's offset, and the parent is
            // logged last; only the parent is counted in the metric.
            List<ChangeEventDTO> dependentChangeEvents = changeEvent.getDependentChangeEvents();
            if(dependentChangeEvents != null) {
                for(ChangeEventDTO dependentChangeEvent : dependentChangeEvents) {
                    logChangeEvent(t, dependentChangeEvent, offset);
                }    
            }
            logChangeEvent(t, changeEvent, offset);
            createExceptionTrace(t, changeEvent, new ArrayList<ChangeEventDTO>(), offset);

        } else {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, t, "Instance: " + instanceId + " JobId: " + jobId
            + " will handle an exception within one of its stages. ChangeEvent was NULL so no offset can be logged");
        }


        // Runs for null and non-null events alike; if handleStopJobDueToException returns
        // normally, this method returns without throwing.
        try {
            ConnectExceptionUtils.INSTANCE.handleStopJobDueToException(t, jobId, jobType, false);
        } catch(StopJobException sje) {
            handleStopJobExceptions(sje);
        }

    }

    private void createExceptionTrace(Throwable t, ChangeEventDTO changeEvent, List<ChangeEventDTO> dependentChangeEvents, String offset) {

        // start a span metric
        Span metricSpan = alertTracer
                .spanBuilder(jobId).setSpanKind(SpanKind.SERVER).startSpan();
        Context metricContext = Context.current().with(metricSpan);

        // Tags the error count with job, operation, table, the exception's simple class name and
        // its message.
        Attributes attributes = Attributes.of(
                OpenTelemetryProvider.jobTypeKey, jobId,
                OpenTelemetryProvider.operationTypeKey, changeEvent.getOperation(),
                OpenTelemetryProvider.tableTypeKey, changeEvent.getSchemaAndTableName(),
                OpenTelemetryProvider.errorTypeKey, t.getClass().getSimpleName(),
                OpenTelemetryProvider.messageTypeKey, t.getMessage());

        // Making the span's context current around the counter add ties the measurement to that
        // span; the finally block ends the span even if add throws.
        try (Scope scope = metricContext.makeCurrent()) {
            error.add(1, attributes);
        } finally {
            metricSpan.end();
        }

    }

    private void logChangeEvent(Throwable t, ChangeEventDTO changeEvent, String offset) {
      // The guard means the debug line's error message is only built when debug is enabled; the
      // error line below is written regardless.
      if(LOGGER_PIPELINE.isDebugEnabled()) {
         LOGGER_PIPELINE.debug("Instance: {} JobId: {} ERROR - Key: {} Operation: {} Checkpoint: {} ErrorMessage: {}",
         instanceId, jobId, changeEvent.getKey(),
         changeEvent.getOperation(), offset, ConnectExceptionUtils.INSTANCE.getErrorMessage(t));
      }

      ConnectExceptionUtils.INSTANCE.logError(LOGGER, t, "Instance: " + instanceId + " JobId: " + jobId
         + " Key: " + changeEvent.getKey() + " Operation: " + changeEvent.getOperation()+" will handle an exception within one of its stages at Checkpoint: " + offset);
    }

    @Override
    public void handleOnStartException(Throwable t) {
      // Start and shutdown failures carry no event, so there is no key or offset to log.
      ConnectExceptionUtils.INSTANCE.logError(LOGGER, t, "Instance: " + instanceId + " JobId: " + jobId
         + " will handle an exception within one its stages");

      try {
         ConnectExceptionUtils.INSTANCE.handleStopJobDueToException(t, jobId, jobType, false);
      } catch(StopJobException sje) {
         handleStopJobExceptions(sje);
      }
    }

    @Override
    public void handleOnShutdownException(Throwable t) {
      ConnectExceptionUtils.INSTANCE.logError(LOGGER, t, "Instance: " + instanceId + " JobId: " + jobId
         + " will handle an exception within one its stages");

      try {
         ConnectExceptionUtils.INSTANCE.handleStopJobDueToException(t, jobId, jobType, false);
      } catch(StopJobException sje) {
         handleStopJobExceptions(sje);
      }
    }

    /**
     * Always throws. A StopJobHandledException means the stop or removal succeeded, and any other
     * StopJobException means it failed. LOAD jobs are reported as removed, while other job types
     * are reported as stopped.
     */
    private void handleStopJobExceptions(StopJobException sje) {
      if(sje instanceof StopJobHandledException) {
         if(ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
             throw new RuntimeException("InstanceId: " + instanceId + " successfully removed JobId: " + jobId + " after an exception within one its stages - " + sje);
         } else {
             throw new RuntimeException("InstanceId: " + instanceId + " successfully stopped JobId: " + jobId + " after an exception within one its stages - " + sje);
         }
      } else {
         if(ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
             throw new RuntimeException("InstanceId: " + instanceId + " failed to remove JobId: " + jobId + " after an exception within one its stages - " + sje);
         } else {
             throw new RuntimeException("InstanceId: " + instanceId + " failed to stop JobId: " + jobId + " after an exception within one its stages - " + sje);
         }
      }
    }
    
}
