/*
 * Picocli command, built as a Spring bean, that fetches the claims for one job name as a single
 * string from the injected JobClaimBO and prints it. A thrown error is logged with this JVM's
 * runtime name and rethrown. A null or blank result is instead treated as a failure and reported
 * on standard output.
 */
package com.redis.connect.cluster.cli.command.job.claim;

import com.redis.connect.cluster.bo.JobClaimBO;
import com.redis.connect.utils.ConnectExceptionUtils;

import java.lang.management.ManagementFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@Component
@CommandLine.Command(mixinStandardHelpOptions = true)
public class GetJobClaimsCommand implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobClaimBO JobClaimBO;

    @CommandLine.Option(names = { "-j", "--jobName" }, required = true)
    private String jobName;

    @SneakyThrows
    @Override
    public void run() {
        String jobClaims;
        try {
            jobClaims = JobClaimBO.getJobClaims(jobName);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " CLI failed to return all job claims for JobName: " + jobName);
            throw e;
        }
        // isBlank also rejects whitespace-only text, such as a string of two spaces, so that
        // result prints the failure message too.
        if (jobClaims != null && !jobClaims.isBlank()) {
            System.out.println(jobClaims);
        } else {
            System.out.println("Failed to return all job claims for JobName: " + jobName);
        }
    }
}
