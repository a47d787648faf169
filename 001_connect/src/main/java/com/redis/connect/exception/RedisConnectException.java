/*
 * The abstract checked base for the connector's exceptions. It keeps an optional root exception
 * and custom message in its own fields rather than handing them to Exception, so callers read them
 * through the two getters.
 */
package com.redis.connect.exception;

public abstract class RedisConnectException extends Exception {

    private Exception rootException;
    private String rootCustomMessage;

    public RedisConnectException() {
    }

    public RedisConnectException(Exception e, String customMessage) {
        this.rootException = e;
        rootCustomMessage = customMessage;
    }

    public Exception getRootException() {
        return rootException;
    }


    public String getRootCustomMessage() {
        return rootCustomMessage;
    }
}
