package cse.common.metric.aom;

import cse.common.auth.IAMProxyClient;
import cse.common.http.AbstractClient;
import cse.common.http.ClientProperties;
import cse.common.http.options.ClientRequestOptions;
import cse.common.identity.EngineIdentity;
import cse.common.metric.aom.bean.MetricData;

import io.vertx.core.Future;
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
 * for deploy type: physical-engine
 */
@Component
@ConditionalOnProperty(name = "paas.deployType", havingValue = "physical-engine")
public class AOMClient extends AbstractClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(AOMClient.class);

  private static final int TOKEN_VALIDATE_TIME = 23 * 60 * 60 * 1000;

  @Autowired
  private IAMProxyClient iamProxyClient;

  @Autowired
  @Qualifier("aom")
  private ClientProperties properties;

  @Value("${paas.resourceTenantToken}")
  private String resourceTenantToken;

  @Autowired(required = false)
  private EngineIdentity engineIdentity;

  private static final int INTERVAL_COUNT = 100;

  private String token;

  private long tokenTime = 0L;

  private int uploadCount = 0;

  public void uploadData(MetricData metricData) {
    List<MetricData> datas = new ArrayList<>();
    datas.add(metricData);
    uploadData(datas);
  }

  public void uploadData(List<MetricData> metricDatas) {
    getResouceTenantToken().compose(token -> {
      Future<String> future1 = Future.future();
      request(ClientRequestOptions.builder().post()
          .url(String.format("/v1/%s/ams/report/metricdata", engineIdentity.getResourceProjectId()))
          .putHeader("Content-Type", "application/json;charset=UTF-8")
          .putHeader("X-Auth-Token", token)
          .body(Json.encode(metricDatas))
          .bodyHandler(rspBody -> {
            if (uploadCount++ % INTERVAL_COUNT == 0) {
              LOGGER.info("upload metric data success: {}\t {}", Json.encode(metricDatas),
                  engineIdentity.getResourceProjectId());
            }
            future1.complete();
          })
          .errorHandler(cause -> future1.fail("upload alarms fail: " + cause.getCause().getMessage()))
          .build());
      return future1;
    }).setHandler(ar -> {
      if (ar.failed()) {
        LOGGER.error("upload metric fail, please check! {}", ar.cause().getMessage());
      }
    });
  }

  private Future<String> getResouceTenantToken() {
    Future<String> future = Future.future();
    if (tokenTime == 0L || tokenTime + TOKEN_VALIDATE_TIME <= System.currentTimeMillis()) {
      JsonObject tokenObject = new JsonObject(new String(Base64.getDecoder().decode(resourceTenantToken)));
      String ak = tokenObject.getString("ak");
      String sk = tokenObject.getString("shask");
      String project = tokenObject.getString("project");

      Future<AbstractMap.SimpleEntry<String, String>> tokenFuture = iamProxyClient
          .getServiceToken(ak, sk, project, null, "127.0.0.1");

      tokenFuture.setHandler(ar -> {
        if (ar.succeeded()) {
          tokenTime = System.currentTimeMillis();
          token = ar.result().getKey();
          future.complete(token);
        } else {
          tokenTime = 0L;
          future.fail("Get resource tenant token error!" + ar.cause().getMessage());
        }
      });
    } else {
      future.complete(token);
    }
    return future;
  }

  @Override
  public ClientProperties getClientProperties() {
    return this.properties;
  }
}
