/*
 * CLI command that asks the injected ClusterBO to delete every cluster member configuration. It
 * prints SUCCESS when the call returns, and otherwise logs the failure with this JVM's identity
 * before rethrowing it to picocli.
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
public class DeleteClusterMemberConfigurationsCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    /**
     * The JVM runtime name, read once per bean instance, tags log lines so a failure can be traced
     * to the process that ran the command.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;

    @SneakyThrows
    public void run() {
        try {
            ClusterBO.deleteAllClusterMemberConfigs();
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to delete all cluster member configurations across the cluster");
            throw ex;
        }
        System.out.println("SUCCESS");
    }
}
