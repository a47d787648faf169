/*
 * Supplies the list of metrics that MetricsReporter samples on each report.
 */
package com.redis.connect.cluster.service;

import java.util.List;

public interface MetricsCollector<M> {

  List<M> getMetricList();


}
