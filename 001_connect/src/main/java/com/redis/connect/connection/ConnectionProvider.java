/*
 * Contract that each connection type implements: getConnection opens or reuses a connection of
 * type C, closeCachedConnection releases it, and getType gives the key ConnectionFactoryProvider
 * registers the provider under.
 */
package com.redis.connect.connection;

import com.redis.connect.dto.DatabaseDTO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ConnectionProvider<C> {

    static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    C getConnection(String clientId, String jobType, String connectionId, String connectionType, DatabaseDTO database) throws Exception;

    void closeCachedConnection(String clientId, String connectionId, String jobType);

    String getType();
}
