/*
 * Picocli command, built as a Spring bean, that removes the claims recorded for one job name
 * through the injected JobClaimBO and prints SUCCESS. Failures are logged with this JVM's runtime
 * name and rethrown, so the success line never follows an error.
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
public class DeleteJobClaimsCommand implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobClaimBO JobClaimBO;

    @CommandLine.Option(names = { "-j", "--jobName" }, required = true)
    private String jobName;

    @SneakyThrows
    @Override
    public void run() {
        try {
            // The second argument is passed as false; its meaning lies in JobClaimBO, and this
            // command never passes true.
            JobClaimBO.delete(jobName, false);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " CLI failed to delete all job claim(s) for JobName: " + jobName);
            throw e;
        }
        System.out.println("SUCCESS");
    }
}
