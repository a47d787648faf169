/*
 * CLI command that prints, as a single string, all job claim transition events ClusterBO returns.
 * A failure while reading them is logged with this JVM's runtime name and rethrown, so nothing is
 * printed in that case.
 */
package com.redis.connect.cluster.cli.command.cluster;

import com.redis.connect.cluster.bo.ClusterBO;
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
public class GetJobClaimTransitionsLogCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;

    @SneakyThrows
    public void run() {
        String jobClaimTransitionEvents = null;
        try {
            jobClaimTransitionEvents = ClusterBO.getJobClaimTransitionEvents();
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to return all Job Claim Transition Events");
            throw ex;
        }

        // There is no null or blank check here: whatever ClusterBO returns is printed, and a null
        // appears as the text null.
        System.out.println(jobClaimTransitionEvents);
    }
}
