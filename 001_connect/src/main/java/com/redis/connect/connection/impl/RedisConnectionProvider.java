/*
 * Opens and caches Redis connections through the lettucemod RedisModulesClient, keeping one client
 * per clientId and one connection per clientId, connectionId and calling thread. getConnection
 * looks up the per-thread key, and on a miss gets a client from getRedisClient. That method builds
 * the client from looked-up credentials and custom configuration, checks it with a test ping, and
 * caches it only if the ping passes. New connections are also indexed under their clientId, so
 * closeCachedConnections or removeCachedConnections can act on all of a client's connections at
 * once. Clients are released separately, through removeCachedRedisClient or
 * shutdownCachedRedisClient.
 */
package com.redis.connect.connection.impl;

import com.redis.connect.connection.ConnectionProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.CredentialsDTO;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.exception.FailedInitConnectionException;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.connect.utils.CredentialsUtils;
import com.redis.lettucemod.RedisModulesClient;
import com.redis.lettucemod.api.StatefulRedisModulesConnection;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SslOptions;
import io.lettuce.core.TimeoutOptions;
import io.lettuce.core.protocol.ProtocolVersion;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class RedisConnectionProvider implements ConnectionProvider {

    /**
     * JVM runtime name from the management bean, written into every log line so entries from
     * different processes can be told apart.
     */
    private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    /**
     * Open connections keyed by createConnectionKey, so each thread gets its own connection for
     * the same clientId and connectionId.
     */
    private final Map<String, StatefulRedisModulesConnection> CONNECTION_MAP = new ConcurrentHashMap<>();

    /**
     * One validated client per clientId; an entry is added only after the test ping in
     * getRedisClient succeeds.
     */
    private final Map<String, RedisModulesClient> CLIENT_MAP = new ConcurrentHashMap<>();

    /**
     * Index from clientId to every connection key opened for it on any thread, used by the bulk
     * close and remove methods.
     */
    private final Map<String, Set<String>> CLIENT_CONNECTION_KEY_MAP = new ConcurrentHashMap<>();

    // Route Netty internal logging through Slf4J.
    static {
        InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);
    }

    @Override
    public StatefulRedisModulesConnection getConnection(String clientId, String jobType, String connectionId,
            String connectionType, DatabaseDTO database) throws Exception {
        // The key includes the current thread name, so clientId "c1" and connectionId "source" on
        // thread "worker-2" give "c1|source|worker-2", and another thread with the same ids gets a
        // separate connection.
        String redisConnectionKey = createConnectionKey(clientId, connectionId);
        StatefulRedisModulesConnection statefulRedisConnection = CONNECTION_MAP.get(redisConnectionKey);
        if (statefulRedisConnection == null) {
            // On a cache miss the client is fetched or built first; if its test ping fails, the
            // FailedInitConnectionException propagates and nothing is cached.
            RedisModulesClient redisClient = getRedisClient(clientId, jobType, connectionType, database);
            // Create the Redis connection using the Redis client
            statefulRedisConnection = createConnection(redisClient, clientId, connectionId, false);
            if (statefulRedisConnection != null) {
                CONNECTION_MAP.put(redisConnectionKey, statefulRedisConnection);
                // Add any new connections to CLIENT_CONNECTION_KEY_MAP; threads of the same client
                // share one concurrent set
                CLIENT_CONNECTION_KEY_MAP.computeIfAbsent(clientId, id -> ConcurrentHashMap.newKeySet()).add(redisConnectionKey);
            }
        }
        // A cached connection is returned without another ping.
        return statefulRedisConnection;
    }

    /**
     * Synchronized so that threads asking for the same new clientId create and cache one client.
     */
    private synchronized RedisModulesClient getRedisClient(String clientId, String jobType, String connectionType, DatabaseDTO database) throws Exception {
        // The lock is on this provider instance, so building a client for one clientId also makes
        // lookups for every other clientId wait.
        RedisModulesClient redisClient = CLIENT_MAP.get(clientId);
        // If redis client not cached, create a new one and set options
        if (redisClient == null) {
            // The same credentials feed both the URI and the SSL store passwords below.
            CredentialsDTO credentials = CredentialsUtils.INSTANCE.credentialsLookupFromPropertyFile(clientId, jobType, connectionType, database);
            redisClient = RedisModulesClient.create(createRedisURI(clientId, database, credentials));
            // Set the Redis client options
            Map<String, String> customConfiguration = database.getCustomConfiguration();
            ClientOptions.Builder builder = ClientOptions.builder();
            // Commands issued while disconnected are queued rather than rejected, so callers do
            // not fail at once during a reconnect.
            builder.disconnectedBehavior(ClientOptions.DisconnectedBehavior.ACCEPT_COMMANDS);
            // The timeout is read as whole minutes with a default of 1, so "5" gives a 5-minute
            // command timeout; a non-numeric value throws NumberFormatException before the client
            // is cached.
            builder.timeoutOptions(TimeoutOptions.enabled(
                    Duration.ofMinutes(Long.parseLong(
                            customConfiguration.getOrDefault("redis.connection.timeout.duration", Long.toString(1L))))));
            // Boolean.parseBoolean treats anything other than "true", ignoring case, as false, so
            // a misspelled value turns a flag off rather than failing.
            builder.autoReconnect(Boolean.parseBoolean(customConfiguration.getOrDefault("redis.connection.auto.reconnect",
                    Boolean.toString(true))));
            builder.suspendReconnectOnProtocolFailure(Boolean.parseBoolean(customConfiguration.getOrDefault("redis.connection.suspend.reconnect.on.protocol.failure",
                    Boolean.toString(true))));
            builder.protocolVersion(ProtocolVersion.RESP2);

            // SSL Options
            boolean sslEnabled = Boolean.parseBoolean(customConfiguration.getOrDefault("redis.connection.sslEnabled", Boolean.toString(false)));
            String trustStoreFilePath = customConfiguration.get("truststore.file.path");
            // SSL options are set only when SSL is enabled and the truststore path is non-blank;
            // with SSL enabled but no path, no SslOptions are set on the client.
            if(sslEnabled && StringUtils.isNotEmpty(trustStoreFilePath) && StringUtils.isNotBlank(trustStoreFilePath)) {
                SslOptions.Builder sslOptionsBuilder = SslOptions.builder();
                sslOptionsBuilder.jdkSslProvider();
                sslOptionsBuilder.truststore(new File(trustStoreFilePath), credentials.getTrustStorePassword());
                String keyStoreFilePath = customConfiguration.get("keystore.file.path");
                // The keystore is optional and is added only when its path is also non-blank.
                if(StringUtils.isNotEmpty(keyStoreFilePath) && StringUtils.isNotBlank(keyStoreFilePath)) {
                    sslOptionsBuilder.keystore(new File(keyStoreFilePath), credentials.getKeyStorePassword().toCharArray());
                }
                builder.sslOptions(sslOptionsBuilder.build());
            }

            // Options are set before the test connection below, so the ping runs with the
            // configured timeout, reconnect and SSL settings.
            redisClient.setOptions(builder.build());

            // Attempt a test connection
            StatefulRedisModulesConnection testConnection = null;
            try {
                // The id "TEST" only labels error messages, and validation mode suppresses the
                // success log line.
                testConnection = createConnection(redisClient, clientId, "TEST", true);
            } catch (FailedInitConnectionException fice) {
                // The client is not cached, so it is shut down here
                redisClient.shutdown();
                throw fice;
            } finally {
                // On success the test connection is closed here; on failure createConnection has
                // already closed it and testConnection is still null.
                if (testConnection != null) {
                    testConnection.close();
                    testConnection = null;
                }
            }
            // Add client to cache
            CLIENT_MAP.put(clientId, redisClient);
        }
        return redisClient;
    }

    /**
     * Null or blank credential fields are skipped, leaving whatever user information the URL
     * itself carries.
     */
    private RedisURI createRedisURI(String clientId, DatabaseDTO database, CredentialsDTO credentials) {
        // Create the Redis URI using the URL string
        Map<String, String> customConfiguration = database.getCustomConfiguration();
        RedisURI redisURI = RedisURI.create(database.getDatabaseURL());
        redisURI.setClientName(clientId);
        // Peer verification is the inverse of "redis.connection.insecure": its default of false
        // keeps verification on, and "true" turns it off.
        redisURI.setVerifyPeer(!Boolean.parseBoolean(customConfiguration.getOrDefault("redis.connection.insecure",
                Boolean.toString(false))));

        // Optionally set the Redis client credentials
        String username = credentials.getUserName();
        if (username != null && !username.isBlank()) {
            redisURI.setUsername(credentials.getUserName());
            // With a username present, the password is first reset to empty, so a password
            // embedded in the URL is dropped unless the credentials supply a non-blank one below.
            redisURI.setPassword("");
        }
        String password = credentials.getPassword();
        if (password != null && !password.isBlank()) {
            redisURI.setPassword(password.toCharArray());
        }
        return redisURI;
    }

    /**
     * Opens a connection and checks it with a synchronous PING; the result is an open, verified
     * connection, or a FailedInitConnectionException after any connection it opened has been
     * closed.
     */
    private StatefulRedisModulesConnection createConnection(RedisModulesClient client, String clientId,
            String connectionId, boolean isValidationOnly) throws FailedInitConnectionException {
        StatefulRedisModulesConnection connection = null;
        try {
            connection = client.connect();
            // Any reply other than "PONG" counts as a failed connection, which is then closed.
            if(!"PONG".equals(connection.sync().ping())) {
                connection.close();
                throw new FailedInitConnectionException("Failed to establish Redis connection with ClientId: " + clientId + " ConnectionId: " + connectionId);
            }
            if(!isValidationOnly) {
                LOGGER.info("Instance: {} successfully established Redis connection with ClientId: {} ConnectionId: {}",
                        instanceId, clientId, connectionId);
            }
            return connection;
        } catch (FailedInitConnectionException fice) {
            throw fice;
        } catch (Exception e) {
            // connect() itself may have thrown, in which case there is nothing to close.
            if (connection != null) {
                connection.close();
            }
            throw new FailedInitConnectionException(e, "Failed to establish Redis connection with ClientId: " + clientId + " ConnectionId: " + connectionId);
        }
    }

    /**
     * Because the thread name is part of the key, the id-based closeCachedConnection finds only a
     * connection opened on a thread named the same as the caller.
     */
    private String createConnectionKey(String clientId, String connectionId) {
        return clientId + "|" + connectionId + "|" + Thread.currentThread().getName();
    }

    /**
     * For "c1|source|worker-2" this gives "c1"; it assumes clientId contains no '|'.
     */
    private String getClientIdFromConnectionKey(String redisConnectionKey) {
        return redisConnectionKey.substring(0, redisConnectionKey.indexOf("|"));
    }

    /**
     * Takes the text between the first and last '|', so the same key gives "source"; a '|' inside
     * connectionId is kept, and the thread name is assumed to contain none.
     */
    private String getConnectionIdFromConnectionKey(String redisConnectionKey) {
        return redisConnectionKey.substring(redisConnectionKey.indexOf("|") + 1, redisConnectionKey.lastIndexOf("|"));
    }

    @Override
    public void closeCachedConnection(String clientId, String connectionId, String jobType) {
        // The entry is removed before closing, so it leaves the cache even if close throws. Its
        // key stays in CLIENT_CONNECTION_KEY_MAP, where a later closeCachedConnections finds no
        // map entry and does nothing for it.
        StatefulRedisModulesConnection connection = CONNECTION_MAP.remove(createConnectionKey(clientId, connectionId));
        try {
            if(connection != null) {
                connection.close();
                LOGGER.info("Instance: {} successfully closed Redis connection with ClientId: {} ConnectionId: {}",
                        instanceId, clientId, connectionId);
            }
        } catch (Exception e) {
            // Close failures are logged, not thrown, so callers can go on releasing other
            // resources.
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed to close Redis connection with ClientId: " + clientId + " ConnectionId: " + connectionId);
        }
    }

    public void closeCachedConnection(String redisConnectionKey) {
        // Same remove-then-close order as the id-based overload, but the key is passed directly,
        // so it works from any thread; the ids for the log are parsed back from the key.
        StatefulRedisModulesConnection connection = CONNECTION_MAP.remove(redisConnectionKey);
        try {
            if(connection != null) {
                connection.close();
                LOGGER.info("Instance: {} successfully closed Redis connection with ClientId: {} ConnectionId: {}",
                        instanceId, getClientIdFromConnectionKey(redisConnectionKey),
                        getConnectionIdFromConnectionKey(redisConnectionKey));
            }
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed to close Redis connection with ClientId: " +
                    getClientIdFromConnectionKey(redisConnectionKey) + " ConnectionId: " +
                    getConnectionIdFromConnectionKey(redisConnectionKey));
        }
    }

    public void closeCachedConnections(String clientId) {
        Set<String> redisConnectionKeySet = CLIENT_CONNECTION_KEY_MAP.get(clientId);
        if (redisConnectionKeySet != null) {
            // Closes the client's connections from every thread, removing each from
            // CONNECTION_MAP, then drops the whole key set; the client itself stays cached and
            // open.
            for (String redisConnectionKey : redisConnectionKeySet) {
                closeCachedConnection(redisConnectionKey);
            }
            CLIENT_CONNECTION_KEY_MAP.remove(clientId);
        }
    }

    public void removeCachedConnections(String clientId) {
        // Unlike closeCachedConnections, the connections are only forgotten, not closed, so
        // whoever still holds them must close them.
        Set<String> redisConnectionKeySet = CLIENT_CONNECTION_KEY_MAP.get(clientId);
        if (redisConnectionKeySet != null) {
            for (String redisConnectionKey : redisConnectionKeySet) {
                CONNECTION_MAP.remove(redisConnectionKey);
                LOGGER.info("Instance: {} successfully removed Redis connection with ClientId: {} ConnectionId: {}",
                        instanceId, getClientIdFromConnectionKey(redisConnectionKey),
                        getConnectionIdFromConnectionKey(redisConnectionKey));
            }
            CLIENT_CONNECTION_KEY_MAP.remove(clientId);
        }
    }

    public RedisModulesClient removeCachedRedisClient(String clientId) {
        // The client is removed without shutdown and handed back, so the caller becomes
        // responsible for shutting it down; the next getConnection for this clientId builds a new
        // client.
        RedisModulesClient redisClient = CLIENT_MAP.remove(clientId);
        if (redisClient != null) {
            LOGGER.info("Instance: {} successfully removed Redis client with ClientId: {}", instanceId, clientId);
        }
        return redisClient;
    }

    public void shutdownCachedRedisClient(String clientId) {
        // Removing first means a failed shutdown still drops the client from the cache, and the
        // error is logged, not thrown. Connections for this clientId stay in CONNECTION_MAP until
        // they are closed or removed.
        RedisModulesClient redisClient = CLIENT_MAP.remove(clientId);
        try {
            if(redisClient != null) {
                redisClient.shutdown();
                LOGGER.info("Instance: {} successfully shutdown Redis client with ClientId: {}", instanceId, clientId);
            }
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed to shutdown Redis client with ClientId: " + clientId);
        }
    }

    @Override
    public String getType() {
        // Gives "REDIS", the key under which ConnectionFactoryProvider registers this provider.
        return ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name();
    }
}
