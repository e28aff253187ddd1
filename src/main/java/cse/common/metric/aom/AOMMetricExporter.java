/*
 * Turns a map of metrics into one MetricData report for AOM and sends it through AOMClient. Each
 * inner map entry becomes a float MetricValue, and the values every collector returns
 * asynchronously are appended before sending. The report uses the configured scope as its
 * namespace and carries one dimension, named Engine from the engine identity when that identity is
 * present. ready() reports true once Spring has finished setting the bean's properties.
 */
package cse.common.metric.aom;

import cse.common.identity.EngineIdentity;
import cse.common.metric.aom.bean.Dimension;
import cse.common.metric.aom.bean.Metric;
import cse.common.metric.aom.bean.MetricData;
import cse.common.metric.aom.bean.MetricValue;
import cse.common.metric.sla.MetricExporter;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Metric实现AOM上报逻辑，需要添加deployType: physical-engine
 */
@Component
@ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
public class AOMMetricExporter implements MetricExporter, InitializingBean {

  private static final Logger LOGGER = LoggerFactory.getLogger(AOMMetricExporter.class);

  private static String NODE;

  private String metricTmpl;

  /**
   * Namespace of every report; defaults to hispace when paas.scope is unset.
   */
  @Value("${paas.scope:hispace}")
  private String scope;

  @Autowired
  private List<MetricColleter> collectors;

  @Autowired(required = false)
  private EngineIdentity engineIdentity;

  @Autowired
  private AOMClient aomClient;

  private boolean ready = false;

  @Override
  public void afterPropertiesSet() throws Exception {
    ready = true;
  }

  @Override
  public void handle(Map<String, Map<String, Double>> metrics) {
    List<MetricValue> values = new ArrayList<>();
    // Inner keys name the values, and an empty inner key falls back to the outer key, so {"cpu":
    // {"": 0.5}} yields a value named cpu with 0.5.
    metrics.forEach((key, value) -> value.entrySet().forEach(item -> {
              MetricValue metricValue = new MetricValue();
              metricValue.setType("float");
              metricValue.setValue(item.getValue());
              if (!item.getKey().isEmpty()) {
                metricValue.setMetricName(item.getKey());
              } else {
                metricValue.setMetricName(key);
              }
              values.add(metricValue);
            }
        )
    );
    // The returned future is not awaited, so the report is sent later, once all collectors finish.
    uploadMetricData(values);
  }

  private Future<Void> uploadMetricData(List<MetricValue> values) {
    Future<Void> metricFuture = Future.future();
    MetricData data = new MetricData();

    Dimension dimension = new Dimension();

    // Without an engine identity the dimension is still added to the list, with its name and value
    // left unset.
    if (engineIdentity != null) {
      dimension.setName("Engine");
      dimension.setValue(engineIdentity.getEngineOwner() + "#" + engineIdentity.getEngineName());
    }

    Metric metric = new Metric();
    metric.setNamespace(scope);
    List<Dimension> dimensions = new ArrayList<>();
    dimensions.add(dimension);
    metric.setDimensions(dimensions);

    data.setMetric(metric);
    data.setCollectTime(System.currentTimeMillis());

    if (collectors != null) {
      List<Future> futures = new ArrayList<>();
      collectors.forEach(collector -> futures.add(collector.handle()));
      // Every collector must succeed; one failure fails the whole batch and nothing is uploaded.
      CompositeFuture.all(futures).setHandler(ar -> {
        if (ar.succeeded()) {
          // Results come in collector order; null results are skipped and the rest are appended
          // after the values built from the map.
          ar.result().list().forEach(collected -> {
            if (collected != null) {
              values.addAll((List<MetricValue>) collected);
            }
          });
          data.setMetricValues(values);
          // metricFuture completes once the upload is started, not when AOM answers, because
          // uploadData returns nothing to wait on.
          aomClient.uploadData(data);
          metricFuture.complete();
        } else {
          metricFuture.fail("Collect values error!");
        }
      });
    }
    return metricFuture;
  }

  @Override
  public boolean ready() {
    return ready;
  }
}
