/*
 * A checked exception that carries only a custom message and leaves the root exception null.
 */
package com.redis.connect.exception;

public class UnavailablePipelineCapacityException extends RedisConnectException {
    public UnavailablePipelineCapacityException(String customMessage) {
        super(null, customMessage);
    }
}
