/*
 * Exposes HTTP endpoints under /connect/api/v1/job/checkpoint that read, save and delete job
 * checkpoints. Each handler passes its path variable to an injected JobCheckpointBO and turns the
 * outcome into a plain-text response. Reading and saving take a per-partition jobId, while
 * deletion takes a jobName. Each handler catches RedisConnectException, logs it with this
 * process's instanceId, and answers 422 with the root message and the top stack-trace line of the
 * root cause; success answers 200, and every body ends with a newline.
 */
package com.redis.connect.cluster.rest.controller;

import com.redis.connect.cluster.bo.JobCheckpointBO;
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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/connect/api/v1/job/checkpoint")
@Tag(name = "JOB MANAGEMENT", description = " ")
public class JobCheckpointController {

	private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
	/**
	 * Runtime name of the JVM this controller runs in, read once per controller instance. It is
	 * prefixed to every failure log line so that failures logged by different processes can be
	 * told apart.
	 */
	public final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
	
    @Autowired
    JobCheckpointBO JobCheckpointBO;
    @Operation(
			summary = "GET Latest Job (Partition) Checkpoint",
			description = "Returns the latest job checkpoint for the provided jobId. Keep in mind, for partitioned jobs, jobId represents only a single job partition (since each manages its own offset). If checkpointTransactionsEnabled is true, only the checkpoint with the latest timestamp will be returned. Example key: connect:cp:jobName:partition:2:{*}")
	@GetMapping(path = { "/{jobId}" })
	private ResponseEntity<Object> getLatest(
			@PathVariable(name = "jobId") @Parameter(example = "{connect}:job:cdc-job:partition:2") String jobId) {

		// Left unassigned on purpose: the catch block always returns, so the compiler sees a value
		// only on the success path.
		String checkpointValues;
		try {
			checkpointValues = this.JobCheckpointBO.getLatest(jobId);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to return latest checkpoint for JobId: " + jobId);
			// The 422 body joins the exception's root custom message directly to the first
			// stack-trace line of the root cause. For example: "ERROR: Failed to return latest
			// checkpoint for JobId: X - " followed by the message, the top line and a newline.
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return latest checkpoint for JobId: " + jobId + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		// A null or whitespace-only result means no checkpoint and is reported as 404. For
		// example, a result of "  " gives 404, not an empty 200.
		if (checkpointValues == null || checkpointValues.isBlank()) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body("Failed to return latest checkpoint for JobId: " + jobId + "\n");
		} else {
			// The checkpoint text is returned as the business object gave it, with only a newline
			// appended.
			return ResponseEntity.status(HttpStatus.OK).body(checkpointValues + "\n");
		}
	}
	
	@Operation(summary = "SAVE Job (Partition) Checkpoint", description = "Saves the latest job checkpoint for the provided jobId. Keep in mind, for partitioned jobs, jobId represents only a single job partition since each manages its own offset. This should be performed with careful intent. For example, if an operation in the source transaction log is corrupted and its determined that the offset should be skipped, this method can be used to manually save the corrupted operation's offset as the latest checkpoint so the job can recover AFTER that position in the transaction log|table. Another purpose for this process, is to recover a job from an earlier offset, in which case the administrator could delete all existing checkpoints (per partition) and save a new one at the desired point in time (e.g. enable RPO). This job partition must be stopped. Example key: connect:cp:jobName:partition:1:{*}")
	@PostMapping(path = { "/{jobId}" })
	private ResponseEntity<String> save(
			@PathVariable(name = "jobId") @Parameter(example = "{connect}:job:cdc-job:partition:2") String jobId,
			@Parameter(name = "checkpointValues") @RequestBody String checkpointValues
	) {

		try {
			// The request body goes through as raw text; nothing in this handler parses or checks
			// it before it is saved.
			this.JobCheckpointBO.save(jobId, checkpointValues);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to save checkpoint for JobId: " + jobId);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to save checkpoint for JobId: " + jobId + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		// Reached only when save returned without throwing; the 200 body does not echo the stored
		// checkpoint.
		return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
	}
	
	@Operation(summary = "DELETE All Job Checkpoint(s)", description = "Deletes ALL checkpoints and secondary indexes (for distributed checkpoints) across all partitions for the provided jobName. If the target database is used for checkpoints, this WILL NOT delete any other keys on it. All job partitions must be stopped. Example key: connect:cp:jobName:partition:1:{*}")
	@DeleteMapping(path = { "/{jobName}" })
	private ResponseEntity<String> delete(
			@PathVariable(name = "jobName") @Parameter(example = "cdc-job") String jobName) {

		try {
			// Takes a jobName rather than a partition jobId, which matches the operation
			// description of removing checkpoints across all partitions.
			this.JobCheckpointBO.delete(jobName);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to delete checkpoint(s) for JobName: " + jobName);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to delete checkpoint(s) for JobName: " + jobName + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
	}
}
