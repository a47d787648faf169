package com.redis.connect.pipeline.event.queue.impl;

/**
 * The ChangeEventQueue of the REDIS_STREAMS strategy.
 */
public class RedisStreamsChangeEventQueue extends ChangeEventQueue {

    RedisStreamsChangeEventQueue(ChangeEventQueueBuilder builder) {
        super(builder);
    }
}
