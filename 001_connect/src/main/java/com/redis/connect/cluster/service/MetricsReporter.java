/*
 * Collectors are registered under a key made of the job id plus a collector name, and each job
 * remembers which names it registered so all its collectors can be dropped together. On each run,
 * every metric of every collector is written as one sample to a time series named by the metric
 * key. The series is created the first time its key is seen, with the metric's retention and tags.
 * An exception ends the pass early and is logged by run.
 */
package com.redis.connect.cluster.service;

import com.redis.connect.cluster.dao.BaseDao;
import com.redis.connect.dto.MetricDTO;
import com.redis.connect.utils.ConnectExceptionUtils;
import com.redis.lettucemod.timeseries.AddOptions;
import com.redis.lettucemod.timeseries.CreateOptions;
import com.redis.lettucemod.timeseries.DuplicatePolicy;
import com.redis.lettucemod.timeseries.Sample;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the counts of the registered metrics collectors to Redis time series.
 */
public class MetricsReporter implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(MetricsReporter.class);
    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
    public static final String WHOAMI = "MetricsReporter";

    private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    /**
     * Concurrent maps let collectors be added or removed while report iterates the values, without
     * a ConcurrentModificationException.
     */
    private final Map<String, MetricsCollector<MetricDTO>> METRICS_COLLECTOR_MAP = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> JOB_ID_KEY_SET = new ConcurrentHashMap<>();

    /**
     * Holds the metric keys whose series are known to exist; it is checked before tsInfo, so the
     * existence check runs once per key for this reporter's lifetime.
     */
    private final Set<String> registeredMetrics = new HashSet<>();
    private final AddOptions<String, String> metricsOptions = AddOptions.<String, String>builder()
            .policy(DuplicatePolicy.LAST).build();

    public MetricsReporter(){}

    /**
     * Reports the metrics
     */
    @Override
    public void run() {
        try {
            report();
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed during its "
                    + WHOAMI + " service process");
        }
    }

    public void report() {
        for (MetricsCollector<MetricDTO> metricsCollector : METRICS_COLLECTOR_MAP.values()) {
            metricsCollector.getMetricList().forEach(metric -> {
                if (!this.registeredMetrics.contains(metric.getKey())) {
                    // The key is marked only once the series is known to exist, so a failed
                    // check or create is tried again on the next report.
                    boolean exists;
                    try {
                        // tsInfo throwing is read as the series not existing, so any failure, not
                        // just a missing key, takes the create path.
                        BaseDao.metricsSyncCommands.tsInfo(metric.getKey());
                        exists = true;
                    } catch (Exception e) {
                        //metric does not exist
                        exists = false;
                    }
                    if (!exists) {
                        CreateOptions<String, String> options = CreateOptions.<String, String>builder()
                                .retentionPeriod(metric.getRetentionInHours() * 60L * 60L * 1000L) //hours in ms
                                .policy(DuplicatePolicy.LAST)
                                .labels(metric.getTags())
                                .build();
                        BaseDao.metricsSyncCommands.tsCreate(metric.getKey(), options);
                    }
                    this.registeredMetrics.add(metric.getKey());
                }
                // getAndSet(0) reads and clears the counter, so each sample holds only what was
                // counted since the previous report; with DuplicatePolicy.LAST, a second sample at
                // the same millisecond replaces the first.
                BaseDao.metricsSyncCommands.tsAdd(metric.getKey(), Sample.of(System.currentTimeMillis(),
                        metric.getCount().getAndSet(0)), metricsOptions);
            });
        }
    }

    /**
     * For example, job id cdc-job with collector name Producer gives cdc-job_Producer; the
     * parameter hides the class constant WHOAMI.
     */
    private String createMetricsCollectorKey(String jobId, String WHOAMI) {
        return jobId + "_" + WHOAMI;
    }

    /**
     * A second call with the same job id and name replaces the earlier collector in the map, while
     * the name set keeps a single entry.
     */
    public void addMetricsCollector(String jobId, String WHOAMI, MetricsCollector metricsCollector) {
        try {
            METRICS_COLLECTOR_MAP.put(createMetricsCollectorKey(jobId, WHOAMI), (MetricsCollector<MetricDTO>) metricsCollector);
            Set<String> metricsCollectorKeys = JOB_ID_KEY_SET.get(jobId);
            if (metricsCollectorKeys == null) {
                metricsCollectorKeys = new HashSet<>();
            }
            metricsCollectorKeys.add(WHOAMI);
            JOB_ID_KEY_SET.put(jobId, metricsCollectorKeys);
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId
                    + " failed during its " + WHOAMI + " remove metrics collector process");
        }

    }

    /**
     * Rebuilds each composite key from the stored names, removes those collectors, then forgets
     * the job; an unknown job id does nothing.
     */
    public void removeMetricsCollectors(String jobId) {
        try {
            Set<String> metricsCollectorKeys = JOB_ID_KEY_SET.get(jobId);
            if (metricsCollectorKeys != null) {
                for (String metricsCollectorKey : metricsCollectorKeys) {
                    METRICS_COLLECTOR_MAP.remove(createMetricsCollectorKey(jobId, metricsCollectorKey));
                }
                JOB_ID_KEY_SET.remove(jobId);
            }
        } catch (Exception e) {
            ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId
                    + " failed during its " + WHOAMI + " remove metrics collector process");
        }
    }

}
