package com.redis.connect.pipeline.event.queue.impl;

/**
 * The ChangeEventQueue of the IN_MEMORY strategy.
 */
public class InMemoryChangeEventQueue extends ChangeEventQueue {

    InMemoryChangeEventQueue(ChangeEventQueueBuilder builder) {
        super(builder);
    }
}
