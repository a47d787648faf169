/*
 * A checked exception built either from a message alone, with the root exception left null, or
 * from a cause plus a message.
 */
package com.redis.connect.exception;

public class ValidationException extends RedisConnectException {

    public ValidationException(String customMessage) {
        super(null, customMessage);
    }

    public ValidationException(Exception e, String customMessage) {
        super(e, customMessage);
    }
}
