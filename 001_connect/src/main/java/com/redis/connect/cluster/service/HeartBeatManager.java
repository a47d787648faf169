/*
 * Renews one heartbeat lease through ServiceDao each time it runs, using a key, value and lease
 * length fixed at construction. As a Runnable it can be handed to an executor for repeated
 * renewals.
 */
package com.redis.connect.cluster.service;

import com.redis.connect.cluster.dao.ServiceDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartBeatManager implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-heartbeat");

    public static final String WHOAMI = "HeartbeatManager";

    private final String instanceId;
    private final String key;
    private final String value;
    private final long lease;

    public HeartBeatManager(final String instanceId, final String key, final String value, final long lease) {
        this.instanceId = instanceId;
        this.key = key;
        this.value = value;
        this.lease = lease;
    }

    /**
     * Renews the heartbeat lease
     */
    @Override
    public void run() {
        renewHeartbeatLease();
    }

    /**
     * Callers may also invoke this directly; the debug line is built only when debug is enabled,
     * and only after the DAO call returns.
     */
    public void renewHeartbeatLease() {
        ServiceDao.INSTANCE.renewHeartbeatLease(WHOAMI, key, lease, value);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Instance: {} successfully refreshed Heartbeat: {} with value: {} to new Lease: {}", instanceId, key, value, lease);
        }
    }

}
