/*
 * A checked exception built either from a message alone, with no root exception, or from a cause
 * plus a message.
 */
package com.redis.connect.exception;

public class FailedInitConnectionException extends RedisConnectException {

    public FailedInitConnectionException(String customMessage) {
        super(null, customMessage);
    }

    public FailedInitConnectionException(Exception e, String customMessage) {
        super(e, customMessage);
    }
}
