/*
 * Picocli command, built as a Spring bean, that stores a checkpoint value string for one job id
 * via the injected JobCheckpointBO and prints SUCCESS. The value is passed through exactly as
 * given, and any failure is logged with this JVM's runtime name and rethrown, so SUCCESS appears
 * only after save returns.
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
public class SaveJobCheckpointCommand implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobCheckpointBO JobCheckpointBO;

    @CommandLine.Option(names = { "-j", "--jobId" }, required = true)
    private String jobId;

    /**
     * Not required, so it stays null when -v is omitted, and null is then what save receives.
     */
    @CommandLine.Option(names = { "-v", "--checkpointValues" })
    private String checkpointValues;

    @SneakyThrows
    @Override
    public void run() {
        try {
            JobCheckpointBO.save(jobId, checkpointValues);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " CLI failed to save checkpoint for JobId: " + jobId);
            throw e;
        }
        System.out.println("SUCCESS");
    }
}
