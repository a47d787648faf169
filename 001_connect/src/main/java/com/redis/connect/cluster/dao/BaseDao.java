/*
 * Base class for the DAO singletons. It holds one shared synchronous command handle per named
 * service, plus a second, dedicated transaction connection per service, all built by
 * resetRedisConnections. Every DAO call passes a service name to redisModulesCommands, which picks
 * the handle. A per-service lock decides which handle that is: beginTransaction takes the lock and
 * sends MULTI, endTransaction or discardTransaction sends EXEC or DISCARD and releases it. While a
 * thread holds the lock, only that thread's commands for the service go to the transaction
 * connection. Until resetRedisConnections has run, every handle is null.
 */
package com.redis.connect.cluster.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.connection.ConnectionFactoryProvider;
import com.redis.connect.connection.impl.RedisConnectionProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.lettucemod.RedisModulesClient;
import com.redis.lettucemod.api.StatefulRedisModulesConnection;
import com.redis.lettucemod.api.sync.RedisModulesCommands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDao {

    protected static final Logger LOGGER_JOB_MANAGER = LoggerFactory.getLogger("redis-connect-manager");
    /**
     * Volatile, so a thread reading a handle after resetRedisConnections sees the replacement
     * rather than a stale reference.
     */
    public static volatile RedisModulesCommands managerSyncCommands;
    public static volatile RedisModulesCommands claimerSyncCommands;
    public static volatile RedisModulesCommands reaperSyncCommands;
    public static volatile RedisModulesCommands heartbeatSyncCommands;
    public static volatile RedisModulesCommands metricsSyncCommands;
    public static volatile RedisModulesCommands credentialsListenerSyncCommands;
    public static volatile RedisModulesCommands boSyncCommands;
    public static volatile RedisModulesCommands queueSyncCommands;
    protected static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * A MULTI queues every command sent on its connection, from whichever thread, so a service's
     * transactions run one at a time on a connection of their own.
     */
    private static final String[] SERVICES = {"JobManager", "JobReaper", "JobClaimer", "JobOrchestrator", "HeartbeatManager",
            "MetricsReporter", "CredentialsRotationEventListener", "ChangeEventQueue"};
    /**
     * Keyed by the names in SERVICES and filled by resetRedisConnections. A reset replaces each
     * entry.
     */
    private static final Map<String, RedisModulesCommands> transactionSyncCommands = new ConcurrentHashMap<>();
    /**
     * Filled lazily by beginTransaction. A service that never began a transaction has no entry
     * here.
     */
    private static final Map<String, ReentrantLock> transactionLocks = new ConcurrentHashMap<>();

    /**
     * Returns the transaction connection only when the calling thread holds that service's lock.
     * Otherwise it returns the shared handle, or null for a name not in the switch. For example, a
     * thread inside beginTransaction("JobClaimer") gets the JobClaimer transaction handle, while
     * any other thread still gets claimerSyncCommands.
     */
    protected RedisModulesCommands redisModulesCommands(String service) {
        ReentrantLock transactionLock = transactionLocks.get(service);
        if (transactionLock != null && transactionLock.isHeldByCurrentThread()) {
            return transactionSyncCommands.get(service);
        }
        RedisModulesCommands commands = null;
        switch (service) {
            case "JobManager":
                commands = managerSyncCommands;
                break;
            case "JobClaimer":
                commands = claimerSyncCommands;
                break;
            case "JobReaper":
                commands = reaperSyncCommands;
                break;
            case "HeartbeatManager":
                commands = heartbeatSyncCommands;
                break;
            case "MetricsReporter":
                commands = metricsSyncCommands;
                break;
            case "CredentialsRotationEventListener":
                commands = credentialsListenerSyncCommands;
                break;
            case "JobOrchestrator":
                commands = boSyncCommands;
                break;
            case "ChangeEventQueue":
                commands = queueSyncCommands;
                break;
            default:
                break;
        }
        return commands;
    }

    /**
     * Synchronized, so two resets cannot interleave their handle assignments. On a reset that is
     * not the initial setup, the cached connections and the client under "JobManager" are removed
     * before any getConnection call. The removed client is kept so it can be shut down at the end.
     */
    public static synchronized void resetRedisConnections(DatabaseDTO database, boolean isInitialSetup) throws Exception {
        StatefulRedisModulesConnection<String, String> statefulConn;
        final RedisConnectionProvider connectionProvider = (RedisConnectionProvider) ConnectionFactoryProvider.INSTANCE
                .getInstanceByType(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name());
        RedisModulesClient redisClient = null;
        if (!isInitialSetup) {
            LOGGER_JOB_MANAGER.debug("Database: {} resetting existing cached connections", database.getDatabaseURL());
            connectionProvider.removeCachedConnections("JobManager");
            redisClient = connectionProvider.removeCachedRedisClient("JobManager");
        }

        statefulConn = connectionProvider.getConnection("JobManager", "N/A", "JobManager", database.getConnectionType(),
                database);
        managerSyncCommands = statefulConn.sync();
        statefulConn = connectionProvider.getConnection("JobManager", "N/A", "JobReaper", database.getConnectionType(),
                database);
        reaperSyncCommands = statefulConn.sync();
        statefulConn = connectionProvider.getConnection("JobManager", "N/A", "JobClaimer", database.getConnectionType(),
                database);
        claimerSyncCommands = statefulConn.sync();
        statefulConn = connectionProvider.getConnection("JobManager", "N/A", "JobOrchestrator", database.getConnectionType(),
                database);
        boSyncCommands = statefulConn.sync();
        statefulConn = connectionProvider.getConnection("JobManager", "N/A", "HeartbeatManager",
                database.getConnectionType(), database);
        heartbeatSyncCommands = statefulConn.sync();
        statefulConn = connectionProvider.getConnection("JobManager", "N/A", "MetricsReporter", database.getConnectionType(),
                database);
        metricsSyncCommands = statefulConn.sync();
        statefulConn = connectionProvider.getConnection("JobManager", "N/A", "CredentialsRotationEventListener",
                database.getConnectionType(), database);
        credentialsListenerSyncCommands = statefulConn.sync();
        statefulConn = connectionProvider.getConnection("JobManager", "N/A", "ChangeEventQueue", database.getConnectionType(),
                database);
        queueSyncCommands = statefulConn.sync();
        // Each service also gets a connection named after it with a "-transaction" suffix, for
        // example "JobReaper-transaction". A MULTI opened on it therefore never captures commands
        // from threads using the shared handle.
        for (String service : SERVICES) {
            transactionSyncCommands.put(service, connectionProvider.getConnection("JobManager", "N/A", service + "-transaction",
                    database.getConnectionType(), database).sync());
        }

        // The old client is shut down only after all handles point at new connections. A
        // thread still holding an old handle fails from here on.
        if (redisClient != null) {
            redisClient.shutdown();
        }
    }

    /**
     * MULTI applies per connection. This thread's later commands on this service are queued on its
     * transaction connection until endTransaction runs EXEC; other threads keep the shared handle.
     */
    public void beginTransaction(String service) {
        // computeIfAbsent creates exactly one lock per service even when threads race. lock()
        // blocks while another thread's transaction on the same service is open.
        ReentrantLock transactionLock = transactionLocks.computeIfAbsent(service, name -> new ReentrantLock());
        transactionLock.lock();
        try {
            // The lock is already held here, so this MULTI goes to the transaction connection
            // rather than the shared one.
            redisModulesCommands(service).multi();
        } catch (RuntimeException e) {
            // No transaction was opened, so the next one must not wait for an EXEC
            transactionLock.unlock();
            throw e;
        }
    }

    /**
     * Must run on the thread that called beginTransaction. Only then does redisModulesCommands
     * return the transaction connection and unlock find the lock held.
     */
    public void endTransaction(String service) {
        try {
            redisModulesCommands(service).exec();
        } finally {
            // In finally, so a failing EXEC still releases the service and does not block the next
            // transaction.
            transactionLocks.get(service).unlock();
        }
    }

    /**
     * For a failure between beginTransaction and endTransaction: discards this thread's open
     * transaction and releases the service to other threads. Does nothing when none is open. A
     * DISCARD that fails leaves the caller's own failure to be reported.
     */
    public void discardTransaction(String service) {
        // Uses get rather than computeIfAbsent, so discarding when no transaction ever began
        // creates nothing.
        ReentrantLock transactionLock = transactionLocks.get(service);
        if (transactionLock != null && transactionLock.isHeldByCurrentThread()) {
            try {
                redisModulesCommands(service).discard();
            } catch (RuntimeException e) {
                LOGGER_JOB_MANAGER.warn("Service: {} could not discard its transaction", service, e);
            } finally {
                transactionLock.unlock();
            }
        }
    }
}
