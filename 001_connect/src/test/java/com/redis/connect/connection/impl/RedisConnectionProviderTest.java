/*
 * Checks that when a Redis connection's test connection fails, the Lettuce threads it started are
 * gone again. The test counts threads named "lettuce-" before two failing getConnection calls,
 * then waits for the count to return to that number.
 */
package com.redis.connect.connection.impl;

import com.redis.connect.connection.ConnectionFactoryProvider;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.exception.FailedInitConnectionException;
import com.redis.connect.utils.CredentialsUtils;

import org.junit.jupiter.api.Test;

import static com.redis.connect.ConnectTestSupport.await;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RedisConnectionProviderTest {

    private static long lettuceThreads() {
        // Every live thread in the JVM whose name starts with "lettuce-" is counted, so threads
        // from other clients are part of the baseline.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("lettuce-")).count();
    }

    @Test
    void aClientWhoseTestConnectionFailsIsShutDown() throws Exception {
        DatabaseDTO database = new DatabaseDTO();
        database.setDatabaseType("REDIS");
        // Port 1 on localhost is the target, so the connection attempt fails.
        database.setDatabaseURL("redis://127.0.0.1:1");
        database.setCredentialsDirectoryPath("../config/credentials");
        RedisConnectionProvider provider = (RedisConnectionProvider) ConnectionFactoryProvider.INSTANCE.getInstanceByType("REDIS");

        long threads = lettuceThreads();
        // Two attempts are made, so threads left by each failed attempt would add up.
        for (int attempt = 0; attempt < 2; attempt++) {
            assertThrows(FailedInitConnectionException.class, () -> provider.getConnection("redis-job", "STREAM", "TARGET",
                    CredentialsUtils.CONNECTION_TYPE.VALIDATION_TARGET.name(), database));
        }
        // The count is polled for up to 5000 ms, because the threads of a shut-down client need
        // not end at once.
        await(5000, () -> lettuceThreads() == threads);
    }
}
