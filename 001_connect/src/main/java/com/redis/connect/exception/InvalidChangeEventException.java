/*
 * A checked exception built either from a message alone, with no root exception, or from a cause
 * plus a message.
 */
package com.redis.connect.exception;

public class InvalidChangeEventException extends RedisConnectException {

    public InvalidChangeEventException(String customMessage) {
        super(null, customMessage);
    }

    public InvalidChangeEventException(Exception e, String customMessage) {
        super(e, customMessage);
    }
}
