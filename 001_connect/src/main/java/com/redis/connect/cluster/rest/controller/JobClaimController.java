/*
 * Exposes HTTP endpoints under /connect/api/v1/job/claim that list and delete the claims of a job,
 * keyed by jobName, by delegating to an injected JobClaimBO. Failures from the business object
 * arrive as RedisConnectException. Each handler logs such a failure with this process's instanceId
 * and maps it to a 422 text response. Otherwise the reply is 200, or 404 when a lookup yields
 * nothing.
 */
package com.redis.connect.cluster.rest.controller;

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
@RequestMapping("/connect/api/v1/job/claim")
@Tag(name = "JOB MANAGEMENT", description = " ")
public class JobClaimController {

	private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
	/**
	 * Name of the running JVM, read once per controller instance and included in failure logs to
	 * identify the process that handled the request.
	 */
	public final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
	
    @Autowired
    JobClaimBO JobClaimBO;
    @Operation(
			summary = "GET All Job Claim(s)",
			description = "Returns ALL job claims for the provided jobName including ALL job partitions. Example key: {connect}:job:jobName")
	@GetMapping(path = { "/{jobName}" })
	private ResponseEntity<Object> getJobClaims(
			@PathVariable(name = "jobName") @Parameter(example = "cdc-job") String jobName) {

		String jobClaims = null;
		try {
			jobClaims = this.JobClaimBO.getJobClaims(jobName);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to return all job claims for JobName: " + jobName);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return all job claims for JobName: " + jobName + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		// Null and blank results both mean no claims were found, so the caller sees 404 instead of
		// an empty 200 body. For example, "" gives 404.
		if (jobClaims == null || jobClaims.isBlank()) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body("Failed to return all job claims for JobName: " + jobName + "\n");
		} else {
			return ResponseEntity.status(HttpStatus.OK).body(jobClaims + "\n");
		}
	}
	
	@Operation(summary = "DELETE All Job Claim(s)", description = "Deletes ALL job claims for the provided jobName including ALL job partitions. All job partitions must be stopped. The jobName will also be removed from {connect}:cluster:jobs:stopped. Example key: {connect}:job:jobName")
	@DeleteMapping(path = { "/{jobName}" })
	private ResponseEntity<String> delete(
			@PathVariable(name = "jobName") @Parameter(example = "cdc-job") String jobName) {

		try {
			// The second argument is fixed to false for this endpoint; a REST caller has no way to
			// change it.
			this.JobClaimBO.delete(jobName, false);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to delete all job claim(s) for JobName: " + jobName);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to delete all job claim(s) for JobName: " + jobName + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		// SUCCESS only means the business object did not throw; it does not say how many claims
		// were removed.
		return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
	}
}
