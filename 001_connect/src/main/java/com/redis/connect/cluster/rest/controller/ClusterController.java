/*
 * Exposes cluster administration over HTTP under /connect/api/v1/cluster, and each handler makes
 * one call to the injected ClusterBO or JobClaimBO. On RedisConnectException a handler logs
 * through ConnectExceptionUtils, tagged with this process's instanceId. It then answers 422 with
 * the exception's root custom message followed by the top line of the root cause's stack trace.
 * Otherwise, mutations answer 200 with SUCCESS, and most reads answer 200 with the returned text
 * or 404 when it is null or blank. The two capacity reads skip that check and answer 200 on any
 * normal return. Requests share nothing beyond the injected beans and the fixed instanceId.
 */
package com.redis.connect.cluster.rest.controller;

import com.redis.connect.cluster.bo.ClusterBO;
import com.redis.connect.cluster.bo.JobClaimBO;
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
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/connect/api/v1/cluster")
@Tag(name = "CLUSTER MANAGEMENT",
        description = " ")
public class ClusterController {

    /**
     * Same named logger as the application entry point, so controller failures are written under
     * the same logger name as startup messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    /**
     * Same runtime name the entry point logs, letting a REST error be matched to the process that
     * served it.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    /**
     * The field has exactly the name of its type, and in an expression Java resolves that name to
     * the variable before the class. So ClusterBO.getClusterLeader() and the like are instance
     * calls on this injected bean, and renaming the field changes what every call site refers to.
     */
    @Autowired
    private ClusterBO ClusterBO;

    /**
     * Same naming as above, so JobClaimBO.getJobClaimsByStatus below is an instance call on the
     * injected bean.
     */
    @Autowired
    private JobClaimBO JobClaimBO;

    /**
     * The body says only whether the flush call returned normally; it carries no detail of what
     * was deleted.
     */
    @Operation(
            summary = "DELETE ALL Job Management Metadata",
            description =
                    "All keys with a Redis Connect namespace will be deleted from the Job Management database.  It will not " +
                    "flush any other keys in case Job Management metadata is collocated with the target database. " +
                    "Example Key: {connect}:*"
    )
    @DeleteMapping(path = "/database/flush")
    private ResponseEntity<String> databaseFlush() {

        try {
            ClusterBO.fullJobManagerDatabaseFlush();
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to flush (delete) Job Management metadata".formatted(instanceId));
            // The root custom message and the stack-trace top line are appended back to back. Like
            // every body in this controller, the text ends in a newline.
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to flush (delete) Job Management metadata - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
    }

    /**
     * A single call with no parameters: which consumers count as inactive is decided inside
     * ClusterBO, and the response only tells whether that call threw.
     */
    @Operation(
            summary = "DELETE Inactive Job Assignment Queue Consumers",
            description =
                    "When cluster members are instantiated they automatically subscribe to the Job Assignment Queue " +
                    "as consumers within a Redis Streams Consumer Group. Each cluster member uses their clusterMemberId " +
                    "as a unique consumer name for isolation purposes. Over the lifetime of the cluster, its " +
                    "likely that members will be removed, replaced, or fail which strands stale consumer names within " +
                    "the Consumer Group. For data hygiene, the administrator can use this operation to remove all " +
                    "inactive consumer names from the Job Assignment Queue Consumer Group. " +
                    "Example Key: {connect}:cluster:stream:jobClaimAssignmentsConsumerGroup"
    )
    @DeleteMapping(path = "/jobAssignmentQueue/consumers/inactive")
    private ResponseEntity<String> cleanJobAssignmentConsumerGroup() {

        try {
            ClusterBO.cleanJobAssignmentConsumerGroup();
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API delete inactive Job Assignment Queue consumers".formatted(instanceId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to delete inactive Job Assignment Queue consumers - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
    }

    /**
     * The log arrives from ClusterBO as one pre-rendered string, and this handler does no parsing,
     * paging or filtering of it.
     */
    @Operation(
            tags = {"CLUSTER MANAGEMENT"},
            summary = "GET All Job Claim Transition Events",
            description =
                    "Returns all job claim transition events (e.g. CLAIMED, MIGRATED, RELINQUISHED, RESTARTED, " +
                    "STAGED, STOPPED) across the cluster. Keep in mind the log only preserves the last 1000 events. " +
                    "Example key: {connect}:cluster:stream:jobClaimTransitions"
    )
    @GetMapping(path = "/log/jobClaimTransitions")
    private ResponseEntity<Object> getAllJobClaimTransitionEvents() {

        String jobClaimTransitionEvents;
        try {
            jobClaimTransitionEvents = ClusterBO.getJobClaimTransitionEvents();
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to return all job claim transition events".formatted(instanceId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return all job claim transition events - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        // Null and whitespace-only results both count as an empty log and map to 404 rather than
        // an empty 200. A caller must therefore read 404 here as no events, not as a missing
        // route.
        if (jobClaimTransitionEvents != null && !jobClaimTransitionEvents.isBlank()) {
            return ResponseEntity.status(HttpStatus.OK).body(jobClaimTransitionEvents + "\n");
        }
        else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Job claim transition events log has no records\n");
        }
    }

    /**
     * Mirrors the job-claim log endpoint but reads the initial-load task log through
     * getTaskClaimTransitionEvents, with the same 422, 200 and 404 mapping.
     */
    @Operation(
            tags = {"CLUSTER MANAGEMENT"},
            summary = "GET All Initial Load Task Claim Transition Events",
            description =
                    "Returns all initial load task claim transition events (e.g. CLAIMED, COMPLETED, FAILED) across " +
                    "the cluster. Keep in mind the log only preserves the last 1000 events. " +
                    "Example key: {connect}:cluster:stream:taskClaimTransitions"
    )
    @GetMapping(path = "/log/taskClaimTransitions")
    private ResponseEntity<Object> getAllTaskClaimTransitionEvents() {

        String taskClaimTransitionEvents;
        try {
            taskClaimTransitionEvents = ClusterBO.getTaskClaimTransitionEvents();
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to return all initial load task claim transition events".formatted(instanceId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return all initial load task claim transition events - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        if (taskClaimTransitionEvents != null && !taskClaimTransitionEvents.isBlank()) {
            return ResponseEntity.status(HttpStatus.OK).body(taskClaimTransitionEvents + "\n");
        }
        else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Initial load task claim transition events log has no records\n");
        }
    }

    /**
     * jobStatus is taken verbatim from the path, with no case folding or validation here. For
     * example, GET .../jobs/claim/staged calls getJobClaimsByStatus("staged"), and the value is
     * echoed into both error texts.
     */
    @Operation(
            tags = {"CLUSTER MANAGEMENT", "QUICK START"},
            summary = "GET Job Claims across Cluster",
            description = "Returns job claims from across the cluster that match the requested jobStatus. " +
                    "Example key: {connect}:job:jobName"
    )
    @GetMapping(path = "/jobs/claim/{jobStatus}")
    private ResponseEntity<Object> getJobClaimsByStatus(@PathVariable(name = "jobStatus")
                                                            @Parameter(example = "staged | stopped | all")
                                                            String jobStatus
    ) {

        String jobClaims;
        try {
            jobClaims = JobClaimBO.getJobClaimsByStatus(jobStatus);
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to return job claims with JobStatus: %s".formatted(instanceId, jobStatus));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return job claims with JobStatus: " + jobStatus + " - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        if (jobClaims != null && !jobClaims.isBlank()) {
            return ResponseEntity.status(HttpStatus.OK).body(jobClaims + "\n");
        }
        else {
            // Reached without any exception: the 404 means only that the result was null or blank,
            // even though the wording speaks of failure.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Failed to return job claims with JobStatus: " + jobStatus + "\n");
        }
    }

    /**
     * The leader id goes back as plain text plus a newline; a null or blank answer from ClusterBO
     * gives 404.
     */
    @Operation(
            summary = "GET Redis Connect Cluster Leader",
            description = "Returns the clusterMemberId of the single cluster leader. " +
                    "Example Key: {connect}:cluster:leader:heartbeat"
    )
    @GetMapping(path = "/leader")
    private ResponseEntity<String> getClusterLeader() {

        String clusterLeader;
        try {
            clusterLeader = ClusterBO.getClusterLeader();
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to return the cluster leader clusterMemberId".formatted(instanceId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return the cluster leader - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        if (clusterLeader != null && !clusterLeader.isBlank()) {
            return ResponseEntity.status(HttpStatus.OK).body(clusterLeader + "\n");
        }
        else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Failed to return the cluster leader clusterMemberId\n");
        }
    }

    /**
     * clusterMemberId is passed through unchanged and is normally in the runtime-name form shown
     * by the example.
     */
    @Operation(
            summary = "GET Remaining Capacity to Claim Jobs on Cluster Member",
            description =
                    "Returns the remaining capacity to claim UNASSIGNED jobs for the requested clusterMemberId " +
                    "(instanceId). Keep in mind that if another cluster member also has remaining capacity there is " +
                    "no way to guarantee this cluster member will be able to claim job ownership. " +
                    "Example key: 1234@cdc-server"
    )
    @GetMapping(path = "/member/capacity/{clusterMemberId}")
    private ResponseEntity<Object> getClusterMemberRemainingCapacity(@PathVariable(name = "clusterMemberId")
                                                                         @Parameter(example = "1234@cdc-server")
                                                                         String clusterMemberId
    ) {

        String capacity;
        try {
            capacity = ClusterBO.getClusterMemberRemainingCapacity(clusterMemberId);
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to return remaining job claim capacity for ClusterMember: %s".formatted(instanceId, clusterMemberId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return remaining job claim capacity for ClusterMember: " + clusterMemberId + " - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        // Unlike the other reads, there is no blank check: whatever ClusterBO returns is sent with
        // 200, and a null result is rendered by concatenation as the text null. This handler
        // therefore never answers 404, only 200 or 422.
        return ResponseEntity.status(HttpStatus.OK).body(capacity + "\n");
    }

    /**
     * A null or blank configuration gives 404, with the requested id echoed back so the caller can
     * spot a mistyped member.
     */
    @Operation(
            summary = "GET Cluster Member Configuration",
            description = "Returns the cluster member configuration for the requested clusterMemberId (instanceId). Example key: 1234@cdc-server"
    )
    @GetMapping(path = "/member/config/{clusterMemberId}")
    private ResponseEntity<Object> getClusterMemberConfig(@PathVariable(name = "clusterMemberId")
                                                              @Parameter(example = "1234@cdc-server")
                                                              String clusterMemberId
    ) {

        String clusterMember;
        try {
            clusterMember = ClusterBO.getClusterMemberConfig(clusterMemberId);
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to return configuration for ClusterMember: %s".formatted(instanceId, clusterMemberId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return configuration for ClusterMember:" + clusterMemberId + " - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        if (clusterMember != null && !clusterMember.isBlank()) {
            return ResponseEntity.status(HttpStatus.OK).body(clusterMember + "\n");
        }
        else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Failed to return configuration for ClusterMember: " + clusterMemberId + "\n");
        }
    }

    @Operation(
            summary = "GET Remaining Capacity to Claim Jobs across Cluster",
            description = "Returns the remaining capacity to claim UNASSIGNED jobs across the cluster. " +
                    "Example key: {connect}:cluster:member:config:*"
    )
    @GetMapping(path = "/members/capacity")
    private ResponseEntity<Object> getClusterRemainingCapacity() {

        String capacity;
        try {
            capacity = ClusterBO.getClusterRemainingCapacity();
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to return remaining job claim capacity across the cluster".formatted(instanceId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return remaining job claim capacity across the cluster - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        // As with the single-member capacity, any normal return is a 200, with no blank or null
        // check.
        return ResponseEntity.status(HttpStatus.OK).body(capacity + "\n");
    }

    /**
     * Any delay in building the answer happens inside ClusterBO.getClusterMembers, so the request
     * thread is held that long; the handler adds no timeout of its own.
     */
    @Operation(
            summary = "GET Cluster Member Configurations across Cluster",
            description =
                    "Returns ALL ACTIVE cluster member configurations across the cluster. There will be a delay before " +
                    "a successful response because it will first delete all cluster member configurations and wait " +
                    "until all active members rehydrate their configurations. " +
                    "Example key: {connect}:cluster:member:config:*"
    )
    @GetMapping(path = "/members/config")
    private ResponseEntity<Object> getClusterMembers() {

        String clusterMembers;
        try {
            clusterMembers = ClusterBO.getClusterMembers();
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to return cluster member configurations from across the cluster".formatted(instanceId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return cluster member configurations from across the cluster - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        if (clusterMembers != null && !clusterMembers.isBlank()) {
            return ResponseEntity.status(HttpStatus.OK).body(clusterMembers + "\n");
        }
        else {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Failed to return cluster member configurations from across the cluster\n");
        }
    }

    /**
     * Answers as soon as the delete call completes, without waiting for any member to write its
     * configuration again.
     */
    @Operation(
            summary = "DELETE Cluster Member Configurations across Cluster",
            description = "Deletes all cluster member configurations. All active members will rehydrate their " +
                    "configurations based on the job.claim.attempt.interval. Since cluster member configurations " +
                    "expire based on a lease, it is useful to identify which cluster members are still active before " +
                    "making a decision on transitions such as migrations. " +
                    "Example key: {connect}:cluster:member:config:*"
    )
    @DeleteMapping(path = "/members/config")
    private ResponseEntity<String> deleteAllClusterMemberConfigs() {

        try {
            ClusterBO.deleteAllClusterMemberConfigs();
        } catch (RedisConnectException rce) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: %s REST API failed to delete all cluster member configurations across the cluster".formatted(instanceId));
            return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to delete all cluster member configurations across the cluster - " + rce.getRootCustomMessage() + ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException()) + "\n");
        }
        return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
    }
}
