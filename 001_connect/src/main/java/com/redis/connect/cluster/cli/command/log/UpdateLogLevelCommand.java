/*
 * Command-line action that sets a logger's level by passing two required options, -g/--loggerName
 * and -l/--level, to ClusterBO.updateLogLevel. The level string is passed on as given. SUCCESS is
 * printed only when the update returns normally. A thrown exception is logged with the instance id
 * and logger name, then rethrown.
 */
package com.redis.connect.cluster.cli.command.log;

import com.redis.connect.cluster.bo.ClusterBO;
import com.redis.connect.utils.ConnectExceptionUtils;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(mixinStandardHelpOptions = true)
@Component
public class UpdateLogLevelCommand implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private ClusterBO ClusterBO;

    @CommandLine.Option(
            names = {"-g", "--loggerName"},
            required = true
    )
    private String loggerName;

    @CommandLine.Option(
            names = {"-l", "--level"},
            required = true
    )
    private String level;

    /**
     * There is no SneakyThrows here. The plain rethrow compiles because Java's precise-rethrow
     * rule only lets unchecked exceptions from updateLogLevel reach this catch.
     */
    @Override
    public void run() {
        try {
            ClusterBO.updateLogLevel(loggerName, level);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + this.instanceId + " CLI failed to update log level for LoggerName: " + this.loggerName);
            throw e;
        }
        System.out.println("SUCCESS");
    }
}
