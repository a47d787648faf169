/*
 * Enum singleton that creates one MetricsReporter when INSTANCE is first used and passes per-job
 * collector registration and removal straight to it, so every caller works against that same
 * reporter.
 */
package com.redis.connect.cluster.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum MetricsReporterProvider {
    INSTANCE;

    private final static Logger log = LoggerFactory.getLogger(MetricsReporterProvider.class);

    private MetricsReporter metricsReporter;

    MetricsReporterProvider() {
        metricsReporter = new MetricsReporter();
    }

    public MetricsReporter getInstance() {
        return metricsReporter;
    }

    public void addMetricsCollector(String jobId, String WHOAMI, MetricsCollector metricsCollector) {
        metricsReporter.addMetricsCollector(jobId, WHOAMI, metricsCollector);
    }

    public void removeMetricsCollectors(String jobId) {
        metricsReporter.removeMetricsCollectors(jobId);
    }
}
