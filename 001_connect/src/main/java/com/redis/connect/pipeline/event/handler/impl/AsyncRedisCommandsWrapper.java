/*
 * Queues Redis writes on a Lettuce async connection and sends them in batches, waiting for every
 * reply before a batch counts as done. Each write method hands its future to addFuture, which
 * flushes once batchSize futures are pending. In non-transactional mode a timer thread also
 * flushes every flushInterval milliseconds, so a partial batch never waits long. The caller's
 * thread and the timer thread share the futures list and reach it only through the synchronized
 * addFuture and flush. Searches and replication waits go straight to the synchronous commands.
 */
package com.redis.connect.pipeline.event.handler.impl;

import com.redis.connect.cluster.service.OpenTelemetryProvider;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.lettucemod.api.StatefulRedisModulesConnection;
import com.redis.lettucemod.api.async.RedisModulesAsyncCommands;
import com.redis.lettucemod.api.sync.RedisModulesCommands;
import com.redis.lettucemod.search.SearchOptions;
import com.redis.lettucemod.search.SearchResults;

import io.lettuce.core.LettuceFutures;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisCommandTimeoutException;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.TransactionResult;
import io.lettuce.core.XAddArgs;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.DoubleHistogram;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncRedisCommandsWrapper implements RedisCommandsWrapper, Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");

    private final StatefulRedisModulesConnection<String, String> connection;
    private final RedisModulesAsyncCommands<String, String> commands;
    private final RedisModulesCommands<String, String> syncCommands;
    /**
     * Number of pending futures at which addFuture flushes at once; a value of 1 or less flushes
     * after every command.
     */
    private final int batchSize;
    private ScheduledExecutorService executor;
    /**
     * Futures for commands queued since the last flush; guarded by this object's lock.
     */
    private List<RedisFuture<?>> futures = new ArrayList<>();
    private boolean metricsEnabled = false;
    private String jobName;
    private String jobId;
    private Tracer telemetryTracer;
    
    protected DoubleHistogram elapsed;
    
    public AsyncRedisCommandsWrapper(RedisModulesCommands<String, String> syncCommands, StatefulRedisModulesConnection<String, String> connection, int batchSize,
            long flushInterval, boolean isTransactional, boolean metricsEnabled, 
            Tracer telemetryTracer, String jobId, String jobName) {
        this.syncCommands = syncCommands;
        this.connection = connection;
        commands = connection.async();
        this.batchSize = batchSize;
        // Created in both modes, so shutdown always has an executor to stop.
        executor = Executors.newSingleThreadScheduledExecutor();
        // With auto-flush off, commands stay in the connection's buffer until flushCommands, so
        // the timer bounds their delay; flushInterval must be positive or scheduleAtFixedRate
        // throws. In transactional mode the connection's flushing is left as it is, no timer runs,
        // and replies are awaited only at batchSize or exec.
        if (!isTransactional){
            connection.setAutoFlushCommands(false);
            executor.scheduleAtFixedRate(this, flushInterval, flushInterval, TimeUnit.MILLISECONDS);
        }
        // The metric fields are set only here, so flush reads them only when metricsEnabled is
        // true.
        if (metricsEnabled){
            this.metricsEnabled = metricsEnabled;
            this.jobId = jobId;
            this.jobName = jobName;
            this.telemetryTracer = telemetryTracer;
        
            Meter telemetryMeter = OpenTelemetryProvider.getInstance().getMeter("com.redis.connect");
            elapsed = telemetryMeter
                    .histogramBuilder(OpenTelemetryProvider.Operation.ELAPSED.tag())
                    .setUnit("ms")
                    .build();
        }
    }

    /**
     * A failed flush is logged here, as an exception would cancel the timer and leave later
     * commands unsent.
     */
    @Override
    public void run() {
        try {
            flush();
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Failed to flush the queued Redis commands");
        }
    }

    /**
     * Ends the flush timer's thread; called when the handler shuts down.
     */
    @Override
    public void shutdown() {
        executor.shutdown();
    }

    private synchronized void flush() {
        // An empty flush, common on the timer, returns before it touches the connection or the
        // metrics.
        if (futures.isEmpty()) {
            return;
        }
        
        StopWatch stopWatch = null;
        if (metricsEnabled){
            stopWatch = new StopWatch();
            stopWatch.start();
        }
        
        // Sends the buffered commands before the wait for their replies below.
        connection.flushCommands();
        // The list is cleared before the wait, so a failed command or a missing reply throws for
        // this flush only. Waits at most the connection timeout for every pending reply.
        RedisFuture[] flushed = futures.toArray(new RedisFuture[0]);
        futures.clear();
        if (!LettuceFutures.awaitAll(connection.getTimeout().toMillis(), TimeUnit.MILLISECONDS, flushed)) {
            throw new RedisCommandTimeoutException("Replies to " + flushed.length + " queued commands did not arrive within " + connection.getTimeout());
        }
        
        if (metricsEnabled){
            stopWatch.stop();
            // A span named after the job id is made current while the histogram records, and the
            // sample is tagged with the job name.
            Span metricSpan = telemetryTracer.spanBuilder(jobId).setSpanKind(SpanKind.SERVER).startSpan();
            Context metricContext = Context.current().with(metricSpan);

            try (Scope scope = metricContext.makeCurrent()) {
                // Average time per command in milliseconds, as the histogram declares: 5,000,000 ns
                // over 10 futures gives 0.5. flushed is never empty here because of the early return.
                double millis = stopWatch.getNanoTime()/flushed.length/1_000_000D;
                elapsed.record(millis, Attributes.of(OpenTelemetryProvider.jobTypeKey, jobName));
            } finally {
                metricSpan.end();
            }
        }
    }

    @Override
    public void hset(String key, Map values) {
        addFuture(commands.hset(key, values));
    }

    /**
     * Runs in the caller's thread. When this add reaches batchSize, for example the 500th future
     * with batchSize 500, the flush and its wait happen here, and a timeout or failed command is
     * thrown to the caller instead of being logged as in run.
     */
    private synchronized void addFuture(RedisFuture future) {
        futures.add(future);
        if (futures.size() >= batchSize) {
            flush();
        }
    }

    @Override
    public void hdel(String key, String... fields) {
        addFuture(commands.hdel(key, fields));
    }

    @Override
    public void unlink(String... keys) {
        addFuture(commands.unlink(keys));
    }

    @Override
    public void multi() {
        // MULTI is queued like other commands; the transaction's commands follow through the write
        // methods until exec.
        addFuture(commands.multi());
    }

    @Override
    public TransactionResult exec() throws Exception {
        // exec is queued like any other command, then flushed so that get() can complete with the
        // transaction result. A command that failed inside the transaction fails the flush too; it
        // is reported in that result, which the caller checks.
        RedisFuture<TransactionResult> future = commands.exec();
        addFuture(future);
        try {
            flush();
        } catch (RedisCommandExecutionException e) {
            // reported in the transaction result
        }
        return future.get();
    }

    @Override
    public long waitForReplication(int replicas, int timeout) {
        // Goes through the synchronous commands and does not flush the queued futures first.
        return syncCommands.waitForReplication(replicas, timeout);
    }

    /**
     * Returns up to one result per hash slot, not the search's default page of 10.
     */
    @Override
    public SearchResults<String, String> ftSearch(String index, String query) {
        return syncCommands.ftSearch(index, query, SearchOptions.<String, String>builder().limit(0L, CheckpointReader.MAX_REDIS_HASH_SLOTS).build());
    }

    @Override
    public void jsonSet(String key, String path, String json) {
        addFuture(commands.jsonSet(key, path, json));
    }

    @Override
    public void jsonDel(String key, String path) {
        addFuture(commands.jsonDel(key, path));
    }

    @Override
    public void xadd(String key, XAddArgs args, Object... keysAndValues) {
        addFuture(commands.xadd(key, args, keysAndValues));
    }

    @Override
    public void xadd(String key, Object... keysAndValues) {
        addFuture(commands.xadd(key, keysAndValues));
    }

    @Override
    public void set(String key, String value) {
        addFuture(commands.set(key, value));
    }
}
