/*
 * Picocli command, built as a Spring bean, that deletes the checkpoints stored for one job name
 * through the injected JobCheckpointBO and then prints SUCCESS. A failure is logged together with
 * this JVM's runtime name and then rethrown, so SUCCESS is printed only when delete returns
 * normally.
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
public class DeleteJobCheckpointsCommand implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    /**
     * JVM runtime name, used only to tag error log lines with the process that ran the command.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobCheckpointBO JobCheckpointBO;

    @CommandLine.Option(names = { "-j", "--jobName" }, required = true)
    private String jobName;

    @SneakyThrows
    @Override
    public void run() {
        try {
            JobCheckpointBO.delete(jobName);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " CLI failed to delete checkpoint(s) for JobName: " + jobName);
            throw e;
        }
        System.out.println("SUCCESS");
    }
}
