/*
 * Sets up one cluster member per test JVM for integration tests: it writes a properties file from
 * the base configuration plus a test's overrides, empties the Redis database that file names, then
 * runs RedisConnectInstance.main. startMember is guarded by the static config field, so only the
 * first call in a JVM loads anything or starts a member, and later calls ignore their overrides
 * and arguments. loadConfig also leaves a synchronous Redis client in redis for tests to inspect
 * keys directly, and restUrl and await serve every REST assertion that follows.
 */
package com.redis.connect;

import com.redis.lettucemod.RedisModulesClient;
import com.redis.lettucemod.api.StatefulRedisModulesConnection;
import com.redis.lettucemod.api.sync.RedisModulesCommands;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Starts this JVM's cluster member the way the program does, from config/jobmanager.properties
 * (or the file JOB_MANAGER_CONFIG_PATH names) with a test's overrides, on an emptied database.
 */
public final class ConnectTestSupport {

    /**
     * Read once at class load, before loadConfig repoints the system property at its temporary
     * file, so each loadConfig call starts again from the original base file.
     */
    private static final String BASE_CONFIG = System.getProperty("JOB_MANAGER_CONFIG_PATH", "../config/jobmanager.properties");
    public static Properties config;
    public static RedisModulesCommands<String, String> redis;

    private ConnectTestSupport() {
    }

    public static synchronized void startMember(Map<String, String> overrides, String... args) throws Exception {
        if (config == null) {
            loadConfig(overrides);
            RedisConnectInstance.main(args);
        }
    }

    /**
     * Writes the test's configuration, points JOB_MANAGER_CONFIG_PATH at it and empties the
     * database it names.
     */
    public static Properties loadConfig(Map<String, String> overrides) throws Exception {
        // The overrides are applied after the base file is loaded, so on a clash the test's value
        // wins.
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(BASE_CONFIG)) {
            properties.load(reader);
        }
        properties.putAll(overrides);
        Path path = Files.createTempFile("jobmanager", ".properties");
        try (FileWriter writer = new FileWriter(path.toFile())) {
            properties.store(writer, null);
        }
        // Must be set before main runs, because the member reads its configuration from the file
        // this property names.
        System.setProperty("JOB_MANAGER_CONFIG_PATH", path.toString());
        StatefulRedisModulesConnection<String, String> connection = RedisModulesClient.create(properties.getProperty("redis.connection.url")).connect();
        redis = connection.sync();
        // Flushed before the member starts, so it registers itself in an empty database.
        redis.flushall();
        config = properties;
        return properties;
    }

    public static String restUrl(String path) {
        return "http://127.0.0.1:" + config.getProperty("rest.api.port") + "/connect/api/v1" + path;
    }

    /**
     * Polls every 200 ms and checks the deadline only after a false result. A condition that holds
     * on the first check never waits, and a timeout can overrun by up to one sleep plus one
     * evaluation.
     */
    public static void await(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(200);
        }
    }
}
