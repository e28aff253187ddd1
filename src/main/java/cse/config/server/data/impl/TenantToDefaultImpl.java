/*
 * Copies one tenant's configuration centre items and meta entries into the default tenant, then
 * deletes the tenant's originals. The tenant comes from ENGINE_OWNER and ENGINE_PROJECT, and the
 * bean only loads for the physical-engine deploy type. translate chains its asynchronous key-value
 * steps: copy items, copy meta, then delete the two tenant prefixes, with each step starting only
 * after the previous one succeeds. forNewKey rewrites each key's tenant segments to "default".
 * Write failures are logged and raised as an alarm.
 */
package cse.config.server.data.impl;

import com.google.common.annotations.VisibleForTesting;

import cse.common.alarm.AlarmManager;
import cse.common.datastore.KVStore;
import cse.common.datastore.etcd.EtcdChecker;
import cse.config.server.data.ITranslate;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * 把config_center表中的非default租户数据转换成default租户<Br/>
 */
@Component
@ConditionalOnExpression("'${paas.deployType}' == 'physical-engine'")
public class TenantToDefaultImpl implements ITranslate {

  private static final Logger LOGGER = LoggerFactory.getLogger(TenantToDefaultImpl.class);

  private static final String ITEM_KEY = "/config_center/items/";

  private static final String META_KEY = "/config_center/meta/";

  /**
   * Positions after splitting on "/". A key starting with "/" yields an empty first segment, so
   * index 3 is the tenant name and index 4 the project.
   */
  private static final int DOMAIN_NAME_INDEX = 3;

  private static final int DOMAIN_PROJECT_INDEX = 4;

  @Value("${ENGINE_OWNER:default}")
  private String domainName;

  @Value("${ENGINE_PROJECT:default}")
  private String domainProject;

  @Autowired
  private KVStore kvstore;

  @Autowired
  private AlarmManager alarmManager;

  @Override
  public void translate() {
    // 已是default租户时无需转换，否则会删除刚写回的default数据
    if ("default".equals(domainName) && "default".equals(domainProject)) {
      LOGGER.info("Has no tenant values to translate");
      return;
    }

    // Because each compose runs only after success, a failed copy leaves the tenant keys
    // undeleted. The chain's future is discarded, so translate returns before the migration
    // finishes and its failures never reach TranslateManager.
    doTranslate(ITEM_KEY).compose(v -> doTranslate(META_KEY))
        .compose(v -> kvstore.deleteByKeyPrefix(ITEM_KEY + domainName + "/" + domainProject + "/"))
        .compose(v -> kvstore.deleteByKeyPrefix(META_KEY + domainName + "/" + domainProject + "/"));
  }

  private Future<Void> doTranslate(String prefixKey) {
    // Reads every key under the tenant's prefix, for example "/config_center/items/owner/proj/",
    // and maps each key to its default-tenant form while keeping the value.
    return kvstore.getKeyValues(prefixKey + domainName + "/" + domainProject + "/").compose(keyValues -> {
      Map<String, String> defaultKeyValues = new HashMap<>();

      // An empty or missing result still yields an empty map, so the next stage completes at once
      // and the following steps, including deletion, still run.
      if (keyValues == null || keyValues.isEmpty()) {
        LOGGER.info("Has no tenant values to translate");
        return Future.succeededFuture(defaultKeyValues);
      }

      for (Map.Entry<String, String> entry : keyValues.entrySet()) {
        defaultKeyValues.put(forNewKey(entry.getKey()), entry.getValue());
      }

      return Future.succeededFuture(defaultKeyValues);
    }).compose(keyValues -> {
      LOGGER.info("Will save{}'s {} config values to default", prefixKey, keyValues.size());

      Future<Void> future = Future.future();
      List<Future> futures = new ArrayList<>(keyValues.size());
      for (Map.Entry<String, String> entry : keyValues.entrySet()) {
        LOGGER.info("Save:{}", entry.getKey());
        futures.add(kvstore.put(entry.getKey(), entry.getValue()));
      }

      // all succeeds only when every put succeeds. An empty list succeeds immediately.
      CompositeFuture.all(futures).setHandler(ar -> {
        if (ar.succeeded()) {
          future.complete();
          return;
        }

        LOGGER.error("Transfer {} tenant configs to default has some error!", prefixKey,
            ar.cause());
        alarmManager.addAlarm(EtcdChecker.ETCD_CONN_FAIL,
            "Transfer {} tenant configs to default has some error!" + ar.cause().getMessage());

        future.fail(ar.cause());
      });
      return future;
    });
  }

  /**
   * Example: "/config_center/items/owner/proj/x" splits into ["", "config_center", "items",
   * "owner", "proj", "x"], and the result is "/config_center/items/default/default/x".
   */
  private String forNewKey(String key) {
    String[] segments = key.split("/");

    // Keys with five or fewer segments have no project segment to replace and are copied under
    // their original key.
    if (segments.length <= DOMAIN_PROJECT_INDEX) {
      return key;
    }

    segments[DOMAIN_NAME_INDEX] = "default";
    segments[DOMAIN_PROJECT_INDEX] = "default";

    // 只替换租户两段，其余各段（包括空的环境段）原样保留
    return String.join("/", segments);
  }

  @VisibleForTesting
  public void setKvstore(KVStore kvstore) {
    this.kvstore = kvstore;
  }

  @VisibleForTesting
  public TenantToDefaultImpl setDomainName(String domainName) {
    this.domainName = domainName;
    return this;
  }

  @VisibleForTesting
  public TenantToDefaultImpl setDomainProject(String domainProject) {
    this.domainProject = domainProject;
    return this;
  }

  @VisibleForTesting
  public TenantToDefaultImpl setAlarmManager(AlarmManager alarmManager) {
    this.alarmManager = alarmManager;
    return this;
  }
}
