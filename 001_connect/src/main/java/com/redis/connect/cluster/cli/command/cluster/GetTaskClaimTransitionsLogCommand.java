/*
 * CLI command that prints all task claim transition events from ClusterBO, following the same
 * log-then-rethrow pattern as the other cluster commands.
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
public class GetTaskClaimTransitionsLogCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;

    @SneakyThrows
    public void run() {
        String taskClaimTransitionEvents = null;
        try {
            taskClaimTransitionEvents = ClusterBO.getTaskClaimTransitionEvents();
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to return all Task Claim Transition Events");
            throw ex;
        }
        // Reached only if the fetch succeeded; the result is printed without any emptiness check.
        System.out.println(taskClaimTransitionEvents);
    }
}
