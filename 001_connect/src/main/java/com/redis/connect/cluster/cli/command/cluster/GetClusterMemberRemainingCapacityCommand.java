/*
 * CLI command that prints the remaining job claim capacity ClusterBO reports for the member named
 * by -c or --clusterMemberId. Failures are logged with the member id and this JVM's name, then
 * rethrown.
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
public class GetClusterMemberRemainingCapacityCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;
    /**
     * Required, so picocli refuses to run the command without a member id.
     */
    @CommandLine.Option(names = {"-c", "--clusterMemberId"}, required = true)
    private String clusterMemberId;

    @SneakyThrows
    public void run() {
        String capacity = null;
        try {
            capacity = ClusterBO.getClusterMemberRemainingCapacity(clusterMemberId);
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to return remaining job claim capacity for ClusterMember: " + clusterMemberId);
            throw ex;
        }
        // Printed as returned, with no blank check; println writes a null reference as the text
        // null.
        System.out.println(capacity);
    }
}
