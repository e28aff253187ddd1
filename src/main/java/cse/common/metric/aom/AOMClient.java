/*
 * Posts metric data as JSON to the AOM report endpoint of the resource project, authenticating
 * with a token obtained through TokenProxyClient. Both uploadData overloads end in the list
 * version, which first resolves a token through getResourceTenantToken and only then sends the
 * POST. A failure at either stage is only logged. The token and the time it was fetched are kept
 * in fields and reused for 23 hours, and a counter in another field decides which successful
 * uploads get logged.
 */
package cse.common.metric.aom;

import cse.common.auth.iam.TokenProxyClient;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;
import cse.common.identity.EngineIdentity;
import cse.common.metric.aom.bean.MetricData;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * AOM客户端
 */
@Component
@ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
public class AOMClient extends AbstractClient {
  private static final Logger LOGGER = LoggerFactory.getLogger(AOMClient.class);

  /**
   * 23 hours in milliseconds (82,800,000), which fits in an int; a cached token older than this is
   * fetched again.
   */
  private static final int TOKEN_VALIDATE_TIME = 23 * 60 * 60 * 1000;

  /**
   * Success logging is sampled at one upload in every 100.
   */
  private static final int INTERVAL_COUNT = 100;

  @Autowired
  private TokenProxyClient tokenProxyClient;

  @Autowired
  @Qualifier("aom")
  private ClientProperties properties;

  // 物理引擎资源共租户鉴权token
  @Value("${paas.resourceTenantToken}")
  private String resourceTenantToken;

  @Autowired(required = false)
  private EngineIdentity engineIdentity;

  private String token;

  /**
   * Zero means there is no cached token; it is set on each successful fetch and reset to zero when
   * a fetch fails.
   */
  private long tokenTime = 0L;

  private int uploadCount = 0;

  /**
   * 上报单条数据，用于非批量场景
   *
   * @param metricData 度量数据
   */
  public void uploadData(MetricData metricData) {
    List<MetricData> datas = new ArrayList<>();
    datas.add(metricData);
    uploadData(datas);
  }

  /**
   * 上报一组数据，用于批量场景
   *
   * @param metricDatas 度量数据
   */
  public void uploadData(List<MetricData> metricDatas) {
    // The request is built only after the token future resolves, so a token error skips the POST
    // and goes straight to the final handler.
    getResourceTenantToken().compose(token -> {
      Future<String> uploadFuture = Future.future();

      // The path embeds the resource project id, so engineIdentity must be present here even
      // though its injection is optional.
      request(ClientRequestOptions.builder().post()
          .url(String.format("/v1/%s/ams/report/metricdata", engineIdentity.getResourceProjectId()))
          .putHeader("Content-Type", "application/json;charset=UTF-8").putHeader("X-Auth-Token", token)
          .body(Json.encode(metricDatas)).bodyHandler(rspBody -> {
            // Post-increment means counts 0, 100, 200 match, so the 1st, 101st and 201st
            // successful uploads are logged.
            if (uploadCount++ % INTERVAL_COUNT == 0) {
              LOGGER.info("upload metric data success: {}\t {}", Json.encode(metricDatas),
                  engineIdentity.getResourceProjectId());
            }
            uploadFuture.complete();
          }).errorHandler(cause -> {
            uploadFuture.fail("upload alarms fail: " + cause.getCause().getMessage());
          }).build());
      return uploadFuture;
    }).setHandler(ar -> {
      if (ar.failed()) {
        LOGGER.error("upload metric fail, please check! {}", ar.cause().getMessage());
      }
    });

  }

  private Future<String> getResourceTenantToken() {
    Future<String> future = Future.future();
    // A cached token is reused while tokenTime plus 23 hours is not before now; a token fetched at
    // t=0 is reused up to t=82,800,000 ms.
    if (tokenTime != 0L && (tokenTime + TOKEN_VALIDATE_TIME) >= System.currentTimeMillis()) {
      future.complete(token);
    } else {
      // The configured value is Base64 of a JSON object whose ak, shask and project fields become
      // the credentials for the token request.
      JsonObject tokenObject = new JsonObject(new String(Base64.getDecoder().decode(resourceTenantToken)));
      String ak = tokenObject.getString("ak");
      String sk = tokenObject.getString("shask");
      String project = tokenObject.getString("project");
      Future<AbstractMap.SimpleEntry<String, String>> tokenFuture = tokenProxyClient.getServiceToken(ak, sk, project,
          null, "127.0.0.1");
      tokenFuture.setHandler(ar -> {
        if (ar.succeeded()) {
          tokenTime = System.currentTimeMillis();
          // The token is the key of the returned entry; the time is recorded first so later calls
          // within 23 hours reuse it.
          token = ar.result().getKey();
          future.complete(token);
        } else {
          // Reset so that the next call tries the fetch again instead of reusing an old token.
          tokenTime = 0L;
          future.fail("Get resource tenant token error!" + ar.cause().getMessage());
        }
      });
    }

    return future;
  }

  @Override
  public ClientProperties getClientProperties() {
    return properties;
  }
}
