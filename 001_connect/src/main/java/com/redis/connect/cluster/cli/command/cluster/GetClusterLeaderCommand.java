/*
 * CLI command that prints the cluster leader's clusterMemberId obtained from ClusterBO. A thrown
 * error is logged with this JVM's runtime name and rethrown, while a null or blank id prints a
 * failure message instead.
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
public class GetClusterLeaderCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;

    @SneakyThrows
    public void run() {
        String clusterLeader = null;
        try {
            clusterLeader = ClusterBO.getClusterLeader();
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to return the cluster leader clusterMemberId");
            throw ex;
        }

        // The leader id is printed only when it has visible characters; null, "" and "   " all
        // take the failure branch.
        if (clusterLeader == null || clusterLeader.isBlank()) {
            System.out.println("Failed to return the cluster leader clusterMemberId");
        } else {
            System.out.println(clusterLeader);
        }
    }
}
