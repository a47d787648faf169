/*
 * Exposes HTTP endpoints under /connect/api/v1/job/config to read, store and delete a job's
 * configuration, keyed by jobName and delegated to an injected JobConfigBO. Saving takes a
 * multipart upload whose part named file is parsed with Jackson into a JobDTO before the business
 * object stores it. Each handler maps a RedisConnectException to a logged 422 response carrying
 * the root message and the top stack-trace line of the root cause. Otherwise it answers 200, or
 * 404 when a lookup returns null.
 */
package com.redis.connect.cluster.rest.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.cluster.bo.JobConfigBO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.utils.ConnectExceptionUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/connect/api/v1/job/config")
@Tag(name = "JOB MANAGEMENT", description = " ")
public class JobConfigController {

	private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
	/**
	 * Runtime name of the JVM, read once per controller instance and prefixed to failure log lines
	 * to show which process failed.
	 */
	public final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
	
    @Autowired
    JobConfigBO JobConfigBO;
    @Autowired
    private ObjectMapper objectMapper;
    @Operation(
			summary = "GET Job Configuration",
			description = "Returns job configuration for the provided jobName. Example key: {connect}:job:config:jobName")
	@GetMapping(path = { "/{jobName}" })
	private ResponseEntity<Object> getAll(
			@PathVariable(name = "jobName") @Parameter(example = "cdc-job") String jobName) {

		String job = null;
		try {
			job = this.JobConfigBO.getAll(jobName);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to return configuration for JobName: " + jobName);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to return configuration for JobName: " + jobName + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		// Unlike the checkpoint and claim lookups, only null gives 404 here. An empty or blank
		// configuration string is returned with 200; for example, "" becomes a body of just a
		// newline.
		if (job == null) {
			return ResponseEntity.status(HttpStatus.NOT_FOUND)
					.body("Failed to return configuration for JobName: " + jobName + "\n");
		} else {
			return ResponseEntity.status(HttpStatus.OK).body(job + "\n");
		}
	}
	
	@Operation(tags = { "JOB MANAGEMENT", "QUICK START" }, summary = "SAVE Job Configuration", description = "Saves job configuration for the provided jobName. "
			+ "Many of the optional job configuration attributes have default values which can be reviewed once the job configuration is saved or found in the documentation. Example key: {connect}:job:config:jobName")
	@PostMapping(path = { "/{jobName}" }, consumes = "multipart/form-data")
	private ResponseEntity<String> save(
			@PathVariable(name = "jobName") @Parameter(example = "cdc-job") String jobName,
			@Parameter @NotNull @RequestPart("file") @Schema(type = "string", format = "binary") MultipartFile file
	) {

		// The upload must arrive as a multipart part named file. The Schema annotation makes the
		// API docs present it as a binary file input rather than a text field.
		try {
			JobDTO job;
			try {
				// Reads the whole uploaded stream into a JobDTO; a malformed or unreadable file
				// raises IOException.
				job = objectMapper.readValue(file.getInputStream(), JobDTO.class);
			} catch (IOException ioe) {
				// Turns the parse failure into a ValidationException that carries a fixed message
				// along with the IOException.
				throw new ValidationException(ioe, "Could not parse file");
			}

			// The path's jobName replaces any name the file carried, so the URL alone decides
			// which job is written. For example, a file naming job-a uploaded to /cdc-job is saved
			// as cdc-job.
			job.setJobName(jobName);
			// Called only after parsing succeeds, so an unparseable file never reaches storage.
			this.JobConfigBO.save(job);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to save configuration for JobName: " + jobName);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to save configuration for JobName: " + jobName + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
	}
	
	@Operation(summary = "DELETE Job Configuration", description = "Deletes job configuration for the provided jobName. This should be done with careful intent since job configuration is a dependency for many other administrative operations. Example key: {connect}:job:config:jobName")
	@DeleteMapping(path = { "/{jobName}" })
	private ResponseEntity<String> delete(
			@PathVariable(name = "jobName") @Parameter(example = "cdc-job") String jobName) {

		try {
			// Nothing in this handler checks whether other job data still depends on the
			// configuration before it is removed.
			this.JobConfigBO.delete(jobName);
		} catch (RedisConnectException rce) {
    		ConnectExceptionUtils.INSTANCE.logError(LOGGER, rce, "Instance: "+instanceId+" REST API failed to delete configuration for JobName: " + jobName);
			return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body("ERROR: Failed to delete configuration for JobName: " + jobName + " - "+rce.getRootCustomMessage()+ConnectExceptionUtils.INSTANCE.getTopLineFromRootCauseStackTrace(rce.getRootException())+"\n");	
		}
		// The 200 SUCCESS reply only reflects that delete did not throw.
		return ResponseEntity.status(HttpStatus.OK).body("SUCCESS\n");
	}
}
