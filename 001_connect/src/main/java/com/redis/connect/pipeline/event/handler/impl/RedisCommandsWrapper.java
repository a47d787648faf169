/*
 * Declares, as one interface, the Redis operations an implementation must supply: MULTI/EXEC
 * transactions, WAIT for replicas, UNLINK, search queries, hash, JSON, stream and string writes,
 * and shutdown.
 */
package com.redis.connect.pipeline.event.handler.impl;

import com.redis.lettucemod.search.SearchResults;

import io.lettuce.core.TransactionResult;
import io.lettuce.core.XAddArgs;

import java.util.Map;

public interface RedisCommandsWrapper {

   /**
    * Returns the results of commands queued since multi(), so multi must be called first.
    */
   TransactionResult exec() throws Exception;

   void multi();

   long waitForReplication(int replicas, int timeout);

   void unlink(String... keys);

   SearchResults<String, String> ftSearch(String index, String query);

   void hset(String key, Map fieldsWithValues);

   void hdel(String key, String... fields);

   void jsonSet(String key, String path, String json);

   void jsonDel(String key, String path);

   void xadd(String key, XAddArgs args, final Object... body);

   void xadd(String key, Object... body);

   void set(String key, String value);

   void shutdown();
   
}
