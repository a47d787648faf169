/*
 * Picocli command, built as a Spring bean, that deletes the stored configuration of one job name
 * through the injected JobConfigBO and prints SUCCESS. Any exception is logged with this JVM's
 * runtime name and rethrown by way of @SneakyThrows, so the command ends with the error rather
 * than SUCCESS.
 */
package com.redis.connect.cluster.cli.command.job.config;

import com.redis.connect.cluster.bo.JobConfigBO;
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
public class DeleteJobConfigurationCommand implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobConfigBO JobConfigBO;

    /**
     * Required, so picocli rejects the command line before run is called when -j is absent.
     */
    @CommandLine.Option(names = { "-j", "--jobName" }, required = true)
    private String jobName;

    @SneakyThrows
    @Override
    public void run() {
        try {
            JobConfigBO.delete(jobName);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " CLI failed to delete configuration for JobName: " + jobName);
            throw e;
        }
        System.out.println("SUCCESS");
    }
}
