/*
 * Command-line action that looks up the current level of one logger, named by the required
 * -g/--loggerName option, through ClusterBO.listLogLevel. It prints the returned string unchanged.
 * If the lookup throws, the error is logged with the instance id and logger name and rethrown, so
 * nothing is printed.
 */
package com.redis.connect.cluster.cli.command.log;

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
public class ListLogLevelCommand implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private ClusterBO ClusterBO;

    @CommandLine.Option(
            names = {"-g", "--loggerName"},
            required = true
    )
    private String loggerName;

    @SneakyThrows
    @Override
    public void run() {
        // Declared outside the try so it can be printed after it. The catch always rethrows, so
        // the variable is definitely assigned by the time it reaches the print.
        String logLevel;
        try {
            logLevel = ClusterBO.listLogLevel(loggerName);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + this.instanceId + " CLI failed to return log level for LoggerName: " + this.loggerName);
            throw e;
        }

        // output
        System.out.println(logLevel);

    }
}
