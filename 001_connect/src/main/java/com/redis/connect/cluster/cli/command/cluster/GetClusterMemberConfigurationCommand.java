/*
 * CLI command that looks up one cluster member's configuration by the id given with -c or
 * --clusterMemberId and prints it. ClusterBO failures are logged with the member id and this JVM's
 * name, then rethrown. A null or blank configuration prints a failure message naming the member.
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
public class GetClusterMemberConfigurationCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;
    /**
     * Required option: picocli stops with a missing-option error before run executes if the id is
     * absent.
     */
    @CommandLine.Option(names = {"-c", "--clusterMemberId"}, required = true)
    private String clusterMemberId;

    @SneakyThrows
    public void run() {
        String clusterMember = null;
        try {
            clusterMember = ClusterBO.getClusterMemberConfig(clusterMemberId);
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to return configuration for ClusterMember: " + clusterMemberId);
            throw ex;
        }

        // Only a result with non-whitespace text is printed as the configuration; anything else,
        // such as an empty string, prints the failure line with the requested id.
        if (clusterMember == null || clusterMember.isBlank()) {
            System.out.println("Failed to return configuration for ClusterMember: " + clusterMemberId);
        } else {
            System.out.println(clusterMember);
        }
    }
}
