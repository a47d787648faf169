/*
 * A checked exception that carries a root exception and a custom message when a change event
 * cannot be enqueued.
 */
package com.redis.connect.exception;

public class ChangeEventEnqueueException extends RedisConnectException {
    public ChangeEventEnqueueException(Exception rootException, String customMessage) {
        super(rootException, customMessage);
    }
}
