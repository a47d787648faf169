/*
 * Builds the OpenTelemetry SDK once per JVM, in a static initializer, and exposes its metrics
 * through a Prometheus HTTP server on the port taken from the job manager settings. Callers get
 * the SDK through getInstance and record against the instrument names in Operation, tagging
 * measurements with the shared attribute keys. Views give the latency and lag histograms fixed
 * bucket boundaries. The SDK is registered as the global OpenTelemetry, and a shutdown hook closes
 * it when the JVM exits.
 */
package com.redis.connect.cluster.service;

import com.redis.connect.dto.JobManagerDTO;

import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.propagation.ContextPropagators;
import io.opentelemetry.exporter.prometheus.PrometheusHttpServer;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.metrics.Aggregation;
import io.opentelemetry.sdk.metrics.InstrumentSelector;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.SdkMeterProviderBuilder;
import io.opentelemetry.sdk.metrics.View;
import io.opentelemetry.sdk.metrics.internal.view.ExplicitBucketHistogramAggregation;
import io.opentelemetry.sdk.resources.Resource;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum OpenTelemetryProvider {

  /**
   * Instance of Singleton
   */
  INSTANCE;

  /**
   * Log output goes to a logger named by a fixed string rather than by this class, so logging
   * settings for that name control these messages.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

  // Application name with a tier relevance perspective
  public static final String WHOAMI = "JobManager";
  // Instrumentation scope name
  public static final String SCOPE = "com.redis.connect";

  /**
   * Shared attribute keys; the string in each key is the attribute name attached to recorded
   * measurements.
   */
  public static final AttributeKey<String> jobTypeKey = AttributeKey.stringKey("connect.job");
  public static final AttributeKey<String>  databaseTypeKey= AttributeKey.stringKey("connect.database");
  public static final AttributeKey<String>  tableTypeKey= AttributeKey.stringKey("connect.table");
  public static final AttributeKey<String>   partitionTypeKey= AttributeKey.stringKey("connect.partition");
  public static final AttributeKey<String>   operationTypeKey= AttributeKey.stringKey("connect.operation");
  public static final AttributeKey<String> stageTypeKey= AttributeKey.stringKey("connect.stage");
  public static final AttributeKey<String> hostTypeKey= AttributeKey.stringKey("connect.host");
  public static final AttributeKey<String> errorTypeKey= AttributeKey.stringKey("connect.exception");
  public static final AttributeKey<String> messageTypeKey= AttributeKey.stringKey("connect.message");

  /**
   * Each constant maps a metric kind to its instrument name. The views in initOpenTelemetry select
   * instruments by these tags, so renaming a tag changes which view, and which bucket layout,
   * applies.
   */
  public enum Operation {
    THROUGHPUT("event.operation.throughput"),
    LAG("event.operation.lag"),
    LATENCY("event.operation.latency"),
    ELAPSED("event.operation.elapsed"),
    INPUT("event.input.buffer"),
    INVALID("event.output.invalid"),
    OUTPUT("event.output.saved"),
    JOB_START("event.job.starts"),
    JOB_STOP("event.job.stops"),
    JOB_ERROR("event.output.error");

    private String tag;

    Operation(String tag) {
      this.tag = tag;
    }

    /**
     * Returns the instrument name used both when recording and when matching views.
     */
    public String tag() {
      return tag;
    }
  }

  /**
   * JVM runtime name, used here only to identify this process in the startup log line.
   */
  private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

  /**
   * Null until the static initializer finishes, and assigned only there.
   */
  private static OpenTelemetrySdk openTelemetrySdk;

  static {
    // Load job manager settings
    final JobManagerDTO jobManagerDTO = JobManagerProvider.INSTANCE.getInstance().getJobManagerDTO();

    // initialize OpenTelemetry with the SDK
    initOpenTelemetry(jobManagerDTO);
  }

  /**
   * The first access initializes the class, which starts the Prometheus server. If that setup
   * throws, class initialization fails with an ExceptionInInitializerError rather than returning
   * null.
   */
  public static OpenTelemetry getInstance() {
    return openTelemetrySdk;
  }

  /**
   * Reads only the Prometheus port from the settings. Every view must be registered before the
   * builders are built, because a built SdkMeterProvider no longer accepts views.
   */
  private static void initOpenTelemetry(JobManagerDTO jobManagerDTO) {
    // build the OpenTelemetry instance that exposes metrics to Prometheus

    LOGGER.info("Instance: {} Prometheus Metrics are enabled; registering with OpenTelemetry", instanceId);

    // When the resources are merged, attributes from the argument win on a clash, so this
    // service.name replaces the one in the SDK default resource.
    final Resource resource = Resource.getDefault()
            .merge(Resource.builder()
                    .put(AttributeKey.stringKey("service.name"), "RedisConnectMetricExporter")
                    .build());

    // 1. default meter
    final SdkMeterProviderBuilder meterProviderBuilder = SdkMeterProvider.builder().setResource(resource);

    // 2. meter for exporter
    final SdkMeterProviderBuilder alertProviderBuilder = SdkMeterProvider.builder().setResource(resource);

    // A single Prometheus reader is shared by both meter builders. It serves the provider built
    // last, the default meter, which is the one the SDK uses.
    final PrometheusHttpServer metricReader = PrometheusHttpServer.builder().setPort(jobManagerDTO.getPrometheusPort()).build();

    // add metric reader to both meters
    meterProviderBuilder.registerMetricReader(metricReader);
    alertProviderBuilder.registerMetricReader(metricReader);

    // custom the latency measurements buckets
    Double[] latencyBuckets = {0D, 25D, 50D, 100D, 150D, 200D, 250D, 300D, 400D, 500D, 600D, 850D, 1100D, 1350D, 1600D, 2100D, 2600D, 3100D, 3600D, 5000D, 10000D};
    // Explicit bucket bounds are upper-inclusive, so a latency of 120 is counted in the (100, 150]
    // bucket. Any value above 10000 lands in the final overflow bucket.
    Aggregation explicitLatencyAggregation = ExplicitBucketHistogramAggregation.create(Arrays.asList(latencyBuckets));

    // custom the lag measurements buckets
    Double[] lagBuckets = {0D, 125D, 250D, 375D, 500D, 750D, 1000D, 1250D, 1500D, 2500D, 3500D, 4500D, 5500D, 8000D, 10500D, 13_000D, 15_500D, 20_000D, 30_000D, 60_000D, 120_000D};
    // With these bounds a lag of 9000 is counted in (8000, 10500], and anything over 120000 goes
    // to the overflow bucket.
    Aggregation explicitLagAggregation = ExplicitBucketHistogramAggregation.create(Arrays.asList(lagBuckets));

    // add some histograms with custom buckets
    meterProviderBuilder.registerView(
            InstrumentSelector.builder().setName(Operation.LATENCY.tag()).build(),
            io.opentelemetry.sdk.metrics.View.builder().setAggregation(explicitLatencyAggregation).setName(Operation.LATENCY.tag()).build());
    // The selectors match on instrument name only, so every instrument with this name gets these
    // buckets, whatever meter created it.
    meterProviderBuilder.registerView(
            InstrumentSelector.builder().setName(Operation.LAG.tag()).build(),
            io.opentelemetry.sdk.metrics.View.builder().setAggregation(explicitLagAggregation).setName(Operation.LAG.tag()).build());

    // default histograms
    meterProviderBuilder.registerView(
            InstrumentSelector.builder().setName(Operation.ELAPSED.tag()).build(),
            io.opentelemetry.sdk.metrics.View.builder().setName(Operation.ELAPSED.tag()).build());
    // A view with no aggregation keeps the instrument's default aggregation and only fixes its
    // name.
    meterProviderBuilder.registerView(
            InstrumentSelector.builder().setName(Operation.INPUT.tag()).build(),
            io.opentelemetry.sdk.metrics.View.builder().setName(Operation.INPUT.tag()).build());

    // default errors
    alertProviderBuilder.registerView(
            InstrumentSelector.builder().setName(Operation.JOB_ERROR.tag()).build(),
            io.opentelemetry.sdk.metrics.View.builder().setName(Operation.JOB_ERROR.tag()).build());

    // build this meter
    final SdkMeterProvider alertProvider = alertProviderBuilder.build();

    // build this meter
    final SdkMeterProvider meterProvider = meterProviderBuilder.build();

    // build the SDK and register it globally
    openTelemetrySdk = OpenTelemetrySdk.builder()
            .setMeterProvider(meterProvider)
            .setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
            .buildAndRegisterGlobal();

    // Shutdown the OpenTelemetry SDK when the application is shutting down
    Runtime.getRuntime().addShutdownHook(new Thread(openTelemetrySdk::close));
  }
}
