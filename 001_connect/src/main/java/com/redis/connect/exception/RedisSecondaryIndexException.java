/*
 * A checked exception that carries only a custom message and leaves the root exception null.
 */
package com.redis.connect.exception;

public class RedisSecondaryIndexException extends RedisConnectException {
    public RedisSecondaryIndexException(String customMessage) {
        super(null, customMessage);
    }
}
