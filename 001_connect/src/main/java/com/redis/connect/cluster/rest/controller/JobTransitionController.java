/*
 * Exposes HTTP endpoints that turn job management requests into calls on two injected business
 * objects: migrate, restart, start and stop go to JobTransitionBO, and connection validation goes
 * to JobConnectionBO. Every handler follows one pattern: it makes a single business call. If that
 * call throws RedisConnectException, the handler logs the failure tagged with this JVM's instance
 * id and answers 422 with a message built from the exception's root cause; otherwise it answers
 * 200 with fixed text. The handlers share no mutable state; only the injected beans, the logger
 * and the instance id are common to them.
 */
package com.redis.connect.cluster.rest.controller;

import com.redis.connect.cluster.bo.JobConnectionBO;
import com.redis.connect.cluster.bo.JobTransitionBO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.utils.ConnectExceptionUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.lang.management.ManagementFactory;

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

/**
 * All routes below hang off /connect/api/v1/job/transition, so migrate is served at
 * /connect/api/v1/job/transition/migrate/{jobId}; the tag groups these operations under JOB
 * MANAGEMENT in the generated OpenAPI docs.
 */
@RestController
@RequestMapping("/connect/api/v1/job/transition")
@Tag(name = "JOB MANAGEMENT", description = " ")
public class JobTransitionController {

    /**
     * Looked up by the fixed name redis-connect-manager rather than by class, so these errors go
     * to the same logger that LogController and MetricsReporter also use.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    /**
     * The JVM's runtime name, read once per controller instance and prefixed to every error log so
     * the member that handled a failing request can be told apart.
     */
    public final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    /**
     * The field has the same name as its type; Java resolves the simple name JobTransitionBO in
     * the handlers to this injected field, not to the class, so calls like JobTransitionBO.migrate
     * are instance calls on the bean.
     */
    @Autowired
    JobTransitionBO JobTransitionBO;
    /**
     * Same naming as above; only the connection validation endpoint uses this bean.
     */
    @Autowired
    JobConnectionBO JobConnectionBO;

    @Operation(summary = "MIGRATE Job (Partition)",
            description = "Migrates a job, for the provided jobId, from its current cluster member to another with remaining job capacity. Keep in mind, for partitioned jobs, jobId represents only a single job partition. Partitioned jobs cannot have more than one partition migrated at the same time. For a migration to be initiated, there has to be at least one cluster member with remaining capacity. Once a migration begins, the cluster member that formerly claimed this jobId will be blacklisted so it cannot reclaim it. This blacklist designation will be removed once the job is claimed by another cluster member. This operation is typically performed for planned server outages as in the case of OS patching.")
    @PostMapping(value = "/migrate/{jobId}")
    private ResponseEntity<String> migrate(
            @Parameter(example = "{connect}:job:cdc-job:partition:2") @PathVariable(name = "jobId") String jobId) {
        // Only RedisConnectException is caught; any other exception from the business call leaves
        // the handler and is answered by Spring's default error handling instead of the 422 text
        // below.
        try {
            JobTransitionBO.migrate(jobId);
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: " + instanceId
                    + " REST API failed to migrate JobId: "
                    + jobId);
            // The body joins the id, the root custom message and the first line of the root
            // exception's stack trace, for example "ERROR: Failed to migrate JobId:
            // {connect}:job:cdc-job:partition:2 - " followed by those two parts and a newline.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to migrate JobId: "
                    + jobId
                    + " - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE
                    .getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        // A 200 only means migrate returned without throwing; the body reports the transition as
        // scheduled, not completed.
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS - Transition has been scheduled\n");
    }

    @Operation(summary = "RESTART Job",
            description = "Restarts a job including all job partitions. For a restart to be initiated, all job partitions must be active. There is no guarantee that a job partition will be claimed by the same cluster member that currently owns it. This operation is typically performed to facilitate configuration updates with only seconds of downtime.")
    @PostMapping(value = "/restart/{jobName}")
    private ResponseEntity<String> restart(
            @Parameter(example = "cdc-job") @PathVariable(name = "jobName") String jobName) {
        try {
            // Restart passes a job name such as cdc-job, not a partition id like the one migrate
            // takes.
            JobTransitionBO.restart(jobName);
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: " + instanceId
                    + " REST API failed to restart JobName: "
                    + jobName);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to restart JobName: "
                    + jobName
                    + " - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE
                    .getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS - Transition has been scheduled\n");
    }

    @Operation(tags = {"JOB MANAGEMENT", "QUICK START"}, summary = "START Job",
            description = "Starts a job including all job partitions. This includes both initial load and stream jobs. For a job to be started, all job partitions must be stopped or never before been started. There is no guarantee on which cluster member will claim a job partition and there is no advantage to initiating this operation from a specific cluster member. Before a start is initiated, a job configuration must be created and a validation to confirm enough remaining capacity exists across the cluster for all job partitions (this does not apply to initial load). Both source and target databases will have their connections validated along with the file paths from which credentials are read. Once a job is started, partitioning will happen automatically based on the job configuration. If a previously stopped job is started, it will remove all previous job claims since its partition strategy might have been different.")
    @PostMapping(value = "/start/{jobName}/{jobType}", name = "start")
    private ResponseEntity<String> start(
            @Parameter(example = "cdc-job") @PathVariable(name = "jobName") String jobName,
            @Parameter(example = "stream | load") @PathVariable(name = "jobType") String jobType) {
        try {
            // Both path values are forwarded as given; jobType is expected to be stream or load,
            // as the example shows, but this handler itself does not check it.
            JobTransitionBO.start(jobName, jobType);
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: " + instanceId
                    + " REST API failed to start JobName: "
                    + jobName);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to start JobName: "
                    + jobName + " - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE
                    .getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        // Unlike the migrate and restart replies, this body has a space before the newline, so
        // clients that match the text exactly see different strings per endpoint.
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS - Transition has been scheduled \n");
    }

    @Operation(tags = {"JOB MANAGEMENT", "QUICK START"}, summary = "STOP Job",
            description = "Stops a job including all job partitions. You cannot stop initial load jobs since they are removed automatically upon completion. For a job to be stopped, all job partitions must be active. Job claims, metrics, and checkpoints will all  be preserved upon a job stop, so it can resume from where it left off.")
    @PostMapping(value = "/stop/{jobName}")
    private ResponseEntity<String> stop(
            @Parameter(example = "cdc-job") @PathVariable(name = "jobName") String jobName) {
        try {
            // Stop takes only the job name; unlike start, no job type is passed.
            JobTransitionBO.stop(jobName);
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: " + instanceId
                    + " REST API failed to stop JobName: "
                    + jobName);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to stop JobName: "
                    + jobName
                    + " - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE
                    .getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS - Transition has been scheduled \n");
    }

    /**
     * A read-only check exposed as GET; it is the only handler that calls JobConnectionBO.
     */
    @Operation(summary = "VALIDATE Source and Target Job Connections",
            description = "Validates both source and target connections based on the required fields in the job configuration and credentials files.")
    @GetMapping(value = "/validate/connections/{jobName}")
    private ResponseEntity<String> validateSourceAndTarget(
            @Parameter(example = "cdc-job") @PathVariable(name = "jobName") String jobName) {
        try {
            JobConnectionBO.validateSourceAndTarget(jobName);
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: " + instanceId
                    + " REST API failed to validate connections for JobName: "
                    + jobName);
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to validate connections for JobName: "
                    + jobName + " - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE
                    .getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        // Success returns plain SUCCESS, without the scheduling wording used by the transition
        // endpoints.
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS \n");
    }


}
