/*
 * Command-line action that hands the required job name to JobTransitionBO.restart. It prints the
 * scheduled-transition message only if restart returns normally. Otherwise it logs the exception
 * with the instance id and job name and rethrows it.
 */
package com.redis.connect.cluster.cli.command.job.transition;

import com.redis.connect.cluster.bo.JobTransitionBO;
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
public class RestartJobCommand implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobTransitionBO JobTransitionBO;

    /**
     * Picocli rejects the command line before run is reached if -j/--jobName is missing, so
     * restart is never called without a job name.
     */
    @CommandLine.Option(
            names = {"-j", "--jobName"},
            required = true
    )
    private String jobName;

    @SneakyThrows
    @Override
    public void run() {
        try {
            JobTransitionBO.restart(jobName);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + this.instanceId + " CLI failed to restart JobName: {} " + this.jobName);
            throw e;
        }
        System.out.println("SUCCESS - Transition has been scheduled");
    }
}
