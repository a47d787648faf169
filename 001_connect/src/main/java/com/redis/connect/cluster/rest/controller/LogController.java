/*
 * Reads and changes logger levels on the cluster member that receives the request, by passing the
 * logger name and level to ClusterBO. Both handlers catch any Exception, log it with this JVM's
 * instance id and reply 422 with the root cause appended; otherwise they reply 200.
 */
package com.redis.connect.cluster.rest.controller;

import com.redis.connect.cluster.bo.ClusterBO;
import com.redis.connect.utils.ConnectExceptionUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.lang.management.ManagementFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/connect/api/v1/cluster/member/loglevel")
@Tag(name = "LOG MANAGEMENT", description = " ")
public class LogController {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    /**
     * The JVM runtime name, used only to tag error logs with the member that handled the call.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    /**
     * As in the job controller, the field shares its type's name, so the calls below resolve to
     * this injected bean.
     */
    @Autowired
    ClusterBO ClusterBO;

    @Operation(summary = "GET Log Level",
            description = "Returns the log level for a provided logger on the cluster member from which this operation was initiated. Default value for loggerName is redis-connect. Check the logback.xml for all the loggers used by Redis Connect.")
    @GetMapping("{loggerName}")
    private ResponseEntity<String> listLogLevel(
            @Parameter(example = "redis-connect") @PathVariable(name = "loggerName") String loggerName) {
        String logLevel;

        // Any Exception from the lookup is turned into a 422 reply, not only RedisConnectException
        // as in the job controller.
        try {
            logLevel = ClusterBO.listLogLevel(loggerName);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId
                    + " REST API failed to return log level for LoggerName: "
                    + loggerName);
            // The root cause is appended through string concatenation, so its toString form, the
            // class name plus the message, ends up in the body.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body("ERROR: Failed to return log level for LoggerName: "
                            + loggerName + " " + ExceptionUtils.getRootCause(e)
                            + "\n");
        }
        // The level is returned as the bare text from ClusterBO followed by a newline, for example
        // DEBUG.
        return ResponseEntity.status(HttpStatus.OK).body(logLevel + "\n");
    }

    @Operation(summary = "SAVE Log Level",
            description = "Saves log level for a provided logger on the cluster member from which this operation was initiated. Default value for loggerName is redis-connect. Check the logback.xml for all the loggers used by Redis Connect.")
    @PostMapping("{loggerName}/{level}")
    private ResponseEntity<String> updateLogLevel(
            @Parameter(example = "redis-connect") @PathVariable(name = "loggerName") String loggerName,
            @Parameter(example = "DEBUG") @PathVariable(name = "level") String level) {
        try {
            // The level string is passed through as given, for example DEBUG from the path; this
            // handler does not check it against known levels.
            ClusterBO.updateLogLevel(loggerName, level);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId
                    + " REST API failed to update log level for LoggerName: "
                    + loggerName);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY)
                    .body("ERROR: Failed to update log level for LoggerName: "
                            + loggerName + " " + ExceptionUtils.getRootCause(e)
                            + "\n");
        }
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
    }
}
