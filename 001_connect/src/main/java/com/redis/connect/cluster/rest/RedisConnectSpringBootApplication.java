/*
 * Starts the Spring Boot application on the port given as the first argument. When the second
 * argument parses as true, it then opens the interactive ConnectShell on the running context. Both
 * modes build the same application with the same default properties, and CLI mode only adds the
 * shell after startup. With no arguments it logs an error and returns without starting anything.
 */
package com.redis.connect.cluster.rest;

import com.redis.connect.cluster.cli.command.ConnectShell;
import com.redis.connect.cluster.rest.config.SpringBootConfigurationProperties;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Scanning the whole com.redis.connect.cluster package lets it find beans outside this package.
 * The exclusions stop Spring Boot from auto-configuring a JDBC DataSource or a MongoDB client even
 * if those libraries are on the classpath.
 */
@SpringBootApplication(
        scanBasePackages = {"com.redis.connect.cluster"},
        exclude = {DataSourceAutoConfiguration.class, MongoAutoConfiguration.class, MongoDataAutoConfiguration.class}
)
@EnableConfigurationProperties({SpringBootConfigurationProperties.class})
public class RedisConnectSpringBootApplication {

    private static final Logger log = LoggerFactory.getLogger(RedisConnectSpringBootApplication.class);
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    // JVM runtime name, commonly of the form pid@host, used to tag log lines.
    private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    public static void main(String[] args) throws IOException {

        // A null or empty args array ends main here, because args[0] is read unconditionally on
        // the other path.
        if (args == null || args.length == 0) {
            LOGGER.error("Instance: {} attempted but could not start SpringBoot Application", instanceId);
        }
        else {
            // args[1] "true" in any case means CLI, and anything else means REST. Both paths start
            // the same application; CLI then starts the shell.
            if (args != null && args.length > 1 && Boolean.parseBoolean(args[1])) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} attempting to start Redis Connect CLI", instanceId);
                }
            }
            else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} attempting to start Redis Connect REST API on Port: {}", instanceId, args[0]);
                }
            }

            Map<String, Object> properties = new HashMap<>();
            // The port stays a string for Spring to convert. Default properties have the lowest
            // precedence, so a server.port set elsewhere wins over args[0]. For example, ["8282",
            // "true"] serves on 8282 and opens the shell, while ["8282", "yes"] serves REST only.
            properties.put("server.port", args[0]);
            properties.put("docketGroupName", "job_manager");
            // These keys must match the @Value placeholders in SpringBootConfigurationProperties,
            // which fail to resolve if nothing supplies them.
            properties.put("swaggerControllerBasePackage", "com.redis.connect.cluster.rest.controller");
            properties.put("swaggerTitle", "Redis Connect API");

            SpringApplication app = new SpringApplication(RedisConnectSpringBootApplication.class);
            app.setDefaultProperties(properties);
            app.setBannerMode(Banner.Mode.OFF);
            ConfigurableApplicationContext context = app.run(args);

            LOGGER.info("Instance: {} started Redis Connect REST API listening on [\"http-nio-{}\"]", instanceId, args[0]);

            if (args.length > 1 && Boolean.parseBoolean(args[1])) {
                // The shell receives the context only after run returns, so every bean is already
                // created.
                ConnectShell.start(context);
            }
        }
    }
}
