/*
 * CLI command that runs ClusterBO's full job manager database flush, logging and rethrowing any
 * failure and printing SUCCESS otherwise.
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
public class DeleteJobManagementMetadataCommand implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    /**
     * Runtime name of this JVM, captured when the bean is built and used as the Instance value in
     * the error log message.
     */
    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    @Autowired
    private ClusterBO ClusterBO;

    @SneakyThrows
    public void run() {
        try {
            ClusterBO.fullJobManagerDatabaseFlush();
        } catch (Exception ex) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, ex,
                    "Instance: " + instanceId + " CLI failed to flush (delete) Job Management metadata");
            // Rethrowing after logging keeps the failure visible to the caller, so SUCCESS below
            // is never printed for a failed flush.
            throw ex;
        }
        System.out.println("SUCCESS");
    }
}
