/*
 * Picocli command, built as a Spring bean, that reads a job configuration file from disk and binds
 * it to a JobDTO with the injected Jackson ObjectMapper. It then stamps the job name from the
 * command line onto that object and stores it through JobConfigBO. Errors from reading, parsing or
 * saving are logged with this JVM's runtime name and rethrown. The file stream is closed in the
 * finally block whenever it was opened.
 */
package com.redis.connect.cluster.cli.command.job.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.cluster.bo.JobConfigBO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.utils.ConnectExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.management.ManagementFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@Component
@CommandLine.Command(mixinStandardHelpOptions = true)
public class SaveJobConfigurationCommand implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    @Autowired
    private JobConfigBO JobConfigBO;

    @Autowired
    ObjectMapper objectMapper;

    @CommandLine.Option(names = { "-j", "--jobName" }, required = true)
    private String jobName;

    /**
     * A path to a file, which is opened and parsed as a whole, not the configuration text itself.
     */
    @CommandLine.Option(names = { "-a", "--jobConfig" }, required = true)
    private String jobConfig;

    @SneakyThrows
    @Override
    public void run() {
        FileInputStream configStream = null;

        try {
            File config = new File(jobConfig);
            // Fails early with a FileNotFoundException that carries just the given path.
            if (!config.exists()) {
                throw new FileNotFoundException(jobConfig);
            }

            configStream = new FileInputStream(config);
            JobDTO job = objectMapper.readValue(configStream, JobDTO.class);
            // Set unconditionally, so any job name inside the file is overwritten and -j always
            // wins.
            job.setJobName(jobName);
            JobConfigBO.save(job);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e,
                    "Instance: " + instanceId + " CLI failed to save configuration for JobName: " + jobName);
            throw e;
        } finally {
            if (configStream != null) {
                configStream.close();
            }
        }
        System.out.println("SUCCESS");
    }
}
