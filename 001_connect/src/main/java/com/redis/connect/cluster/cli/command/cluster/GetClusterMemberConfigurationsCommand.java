/*
 * CLI command that prints, as one string, every cluster member configuration returned by
 * ClusterBO. A failure is logged with this JVM's runtime name and rethrown. A null or blank result
 * prints a failure message rather than an empty line.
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
public class GetClusterMemberConfigurationsCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;

    @SneakyThrows
    public void run() {
        String clusterMembers = null;
        try {
            clusterMembers = ClusterBO.getClusterMembers();
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to return cluster member configurations from across the cluster");
            // Rethrown after logging, so neither print branch below runs on failure.
            throw ex;
        }

        // The null test comes first and || short-circuits, so isBlank is never called on null.
        if (clusterMembers == null || clusterMembers.isBlank()) {
            System.out.println("Failed to return cluster member configurations from across the cluster");
        } else {
            System.out.println(clusterMembers);
        }
    }
}
