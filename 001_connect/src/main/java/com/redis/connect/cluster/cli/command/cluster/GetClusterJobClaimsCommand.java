/*
 * CLI command that fetches from JobClaimBO the job claims for the status given with -s or
 * --jobStatus and prints them. Lookup errors are logged with the instance id and status, then
 * rethrown. An empty answer prints a failure message instead of an error.
 */
package com.redis.connect.cluster.cli.command.cluster;

import com.redis.connect.cluster.bo.JobClaimBO;
import com.redis.connect.utils.ConnectExceptionUtils;

import java.lang.management.ManagementFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(mixinStandardHelpOptions = true)
@Component
public class GetClusterJobClaimsCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private JobClaimBO JobClaimBO;
    /**
     * Marked required, so picocli rejects the command before run if no status is given.
     */
    @CommandLine.Option(names = {"-s", "--jobStatus"}, required = true)
    private String jobStatus;

    @SneakyThrows
    public void run() {
        String jobClaims = null;
        try {
            jobClaims = JobClaimBO.getJobClaimsByStatus(jobStatus);
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to return job claims with JobStatus: " + jobStatus);
            throw ex;
        }

        // isBlank treats a whitespace-only string like an empty one, so a result of two spaces,
        // for example, prints the failure line.
        if (jobClaims == null || jobClaims.isBlank()) {
            System.out.println("Failed to return job claims with JobStatus: " + jobStatus);
        } else {
            System.out.println(jobClaims);
        }
    }
}
