/*
 * A checked exception that is always built from a root exception plus a custom message.
 */
package com.redis.connect.exception;

public class UnrecoverableSourceConnectionException extends RedisConnectException {

    public UnrecoverableSourceConnectionException(Exception e, String customMessage) {
        super(e, customMessage);
    }
}
