/*
 * Picocli command, built as a Spring bean, that prints the latest checkpoint for one job id as
 * returned by the injected JobCheckpointBO. Errors are logged with this JVM's runtime name and
 * rethrown, and @SneakyThrows lets run rethrow checked exceptions although Runnable declares none.
 */
package com.redis.connect.cluster.cli.command.job.checkpoint;

import com.redis.connect.cluster.bo.JobCheckpointBO;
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
public class GetLatestJobCheckpointCommand implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobCheckpointBO JobCheckpointBO;

    /**
     * Keyed by job id here, whereas the delete checkpoint command takes a job name.
     */
    @CommandLine.Option(names = { "-j", "--jobId" }, required = true)
    private String jobId;

    @SneakyThrows
    @Override
    public void run() {
        String checkpoint;
        try {
            checkpoint = JobCheckpointBO.getLatest(jobId);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " CLI failed to return latest checkpoint for JobId: " + jobId);
            throw e;
        }
        // Printed with no null check, so a missing checkpoint shows up as the text null.
        System.out.println(checkpoint);
    }
}
