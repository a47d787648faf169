/*
 * Command-line action that checks a job's source and target connections through
 * JobConnectionBO.validateSourceAndTarget, for the job named by the required -j/--jobName option.
 * SUCCESS is printed whenever that call returns without throwing, so a failed check is reported
 * only if it surfaces as an exception. Such an exception is logged with the instance id and job
 * name, then rethrown.
 */
package com.redis.connect.cluster.cli.command.job.transition;

import com.redis.connect.cluster.bo.JobConnectionBO;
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
public class ValidateSourceAndTargetConnectionsCommand implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    /**
     * The field has the same name as its type, and Java resolves the simple name to the variable,
     * so the call below is an instance call on this injected bean.
     */
    @Autowired
    private JobConnectionBO JobConnectionBO;

    @CommandLine.Option(
            names = {"-j", "--jobName"},
            required = true
    )
    private String jobName;

    @SneakyThrows
    @Override
    public void run() {
        try {
            JobConnectionBO.validateSourceAndTarget(jobName);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + this.instanceId + " CLI failed to validate connections for JobName: " + this.jobName);
            throw e;
        }
        System.out.println("SUCCESS");
    }
}
