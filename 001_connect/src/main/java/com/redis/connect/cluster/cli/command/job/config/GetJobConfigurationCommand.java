/*
 * Picocli command, built as a Spring bean, that prints the whole configuration of one job name as
 * the single string returned by JobConfigBO.getAll. Thrown errors are logged with this JVM's
 * runtime name and rethrown, while a null result is reported as a failure message on standard
 * output.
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
public class GetJobConfigurationCommand implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobConfigBO JobConfigBO;

    @CommandLine.Option(names = { "-j", "--jobName" }, required = true)
    private String jobName;

    @SneakyThrows
    @Override
    public void run() {
        String job;
        try {
            job = JobConfigBO.getAll(jobName);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " CLI failed to return configuration for JobName: " + jobName);
            throw e;
        }
        // Only null counts as missing here; unlike the claims command, an empty or blank string is
        // printed as is.
        if (job != null) {
            System.out.println(job);
        } else {
            System.out.println("Failed to return configuration for JobName: " + jobName);
        }
    }
}
