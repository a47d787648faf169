/*
 * A checked exception that carries only a custom message and leaves the root exception null.
 */
package com.redis.connect.exception;

public class RedisTransactionFailureException extends RedisConnectException {
    public RedisTransactionFailureException(String customMessage) {
        super(null, customMessage);
    }
}
