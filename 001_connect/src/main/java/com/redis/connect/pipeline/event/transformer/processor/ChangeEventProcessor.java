/*
 * Defines a two-argument event consumer whose init and destroy lifecycle hooks may throw.
 */
package com.redis.connect.pipeline.event.transformer.processor;

import java.util.function.BiConsumer;

public interface ChangeEventProcessor<T, U> extends BiConsumer<T, U> {

    void init() throws Exception;
    void destroy() throws Exception;
}
