/*
 * CLI command that prints the remaining job claim capacity ClusterBO reports for the whole
 * cluster, logging and rethrowing any failure from that call.
 */
package com.redis.connect.cluster.cli.command.cluster;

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
public class GetClusterRemainingCapacityCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    /**
     * This JVM's runtime name, added to the error log text to identify which process ran the
     * command.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;

    @SneakyThrows
    public void run() {
        String capacity = null;
        try {
            capacity = ClusterBO.getClusterRemainingCapacity();
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to return remaining job claim capacity across the cluster");
            throw ex;
        }
        // Output is the raw string from ClusterBO, so an empty result prints an empty line.
        System.out.println(capacity);
    }
}
