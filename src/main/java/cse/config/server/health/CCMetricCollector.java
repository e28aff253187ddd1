/*
 * Reports configuration item usage as metrics for the physical-engine deployment. handle builds an
 * identity carrying only the engine owner as its domain name and asks ItemsDao for the item count.
 * It then turns that count into two metric values, a raw count and a percentage. The returned
 * future completes with both values, or fails with the DAO's error.
 */
package cse.config.server.health;

import cse.common.https.CseHeader;
import cse.common.identity.EngineIdentity;
import cse.common.identity.Identity;
import cse.common.metric.aom.MetricColleter;
import cse.common.metric.aom.bean.MetricValue;
import cse.config.server.dao.ItemsDao;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.CaseInsensitiveHeaders;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 提供统计指标<br/>
 */
@Component
@ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
public class CCMetricCollector implements MetricColleter {

  private static final int PERCENTAGE = 100;

  @Autowired
  private ItemsDao itemsDao;

  @Autowired(required = false)
  private EngineIdentity engineIdentity;

  @Override
  public String namespace() {
    return null;
  }


  @Override
  public Future<List<MetricValue>> handle() {
    Future<List<MetricValue>> future = Future.future();
    List<MetricValue> metricValues = new ArrayList<>();

    MultiMap headers = new CaseInsensitiveHeaders();
    // Only the domain-name header is set, so the identity is built from the engine owner alone.
    headers.add(CseHeader.DOMAIN_NAME.key(), engineIdentity.getEngineOwner());
    Identity identity = Identity.create(headers);

    itemsDao.getCountUsage(null, identity)
        .compose(count -> {
          metricValues.add(MetricValue.build("CountUsed", count, "", "int"));
          // The count is scaled by 100/1000. For example, 250 items give 250 * 100 / 1000 = 25.0.
          float percentageUsage = count * (float) PERCENTAGE / 1000.0F;
          metricValues.add(MetricValue.build("PercentageUsage", percentageUsage, "%"));

          return Future.succeededFuture();
        })
        .setHandler(ar -> {
          // metricValues is filled inside compose, so it is complete by the time this success
          // branch hands it out.
          if (ar.succeeded()) {
            future.complete(metricValues);
          } else {
            future.fail(ar.cause());
          }
        });

    return future;
  }
}
