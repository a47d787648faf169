/*
 * Exposes a single HTTP DELETE endpoint under /connect/api/v1/job/metrics that removes a job's
 * metrics by jobName through an injected JobMetricsBO. A RedisConnectException is logged with this
 * process's instanceId and answered with 422, carrying the root message and the top stack-trace
 * line of its root cause. Otherwise the reply is 200 SUCCESS.
 */
package com.redis.connect.cluster.rest.controller;

import com.redis.connect.cluster.bo.JobMetricsBO;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/connect/api/v1/job/metrics/")
@Tag(name = "JOB MANAGEMENT", description = " ")
public class JobMetricsController {

	private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
	/**
	 * Runtime name of the JVM, read once per controller instance and added to the failure log
	 * line.
	 */
	public final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
	
    @Autowired
    JobMetricsBO JobMetricsBO;
    @Operation(summary = "DELETE All Job Metrics", description = "Deletes ALL job metrics for the provided jobName including ALL job partitions. A job can be active during this operation. Example key: {connect}:job:config:jobName")
	@DeleteMapping(path = { "/{jobName}" })
	private ResponseEntity<String> deleteJobMetrics(
			@PathVariable(name = "jobName") @Parameter(example = "cdc-job") String jobName) {

		try {
			// The jobName is the only input; this controller offers no per-partition variant of
			// the deletion.
			this.JobMetricsBO.deleteAll(jobName);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to delete metrics for JobName: " + jobName);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to delete metrics for JobName: " + jobName + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
	}
}
