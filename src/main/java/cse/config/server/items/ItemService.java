/*
 * Serves the HTTP routes for configuration items on Vert.x. It reads the items of a dimension,
 * optionally answering 304 when the caller's revision matches. It also writes, deletes and applies
 * governance changes, and encrypts an ak/sk pair. Each write route chains validation, a quota
 * check, the DAO write, a recount of stored items and a usage report as Futures, so the first
 * failed step skips the rest. A final handler then records an audit entry, whether the chain
 * failed or not, and answers. A fresh ErrorCode per request is passed to the response and error
 * helpers along the chain and used again in that final handler.
 */
package cse.config.server.items;

import cse.common.audit.cts.AuditTemplate;
import cse.common.https.ContextUtil;
import cse.common.https.CseHeader;
import cse.common.identity.Identity;
import cse.common.util.IllegalInputException;
import cse.config.multidimen.DimensionUtil;
import cse.config.server.ConfigRespHandler;
import cse.config.server.ErrorCode;
import cse.config.server.dao.ItemsDao;
import cse.config.server.encrypt.Encryptor;
import cse.config.server.integration.Mesher;
import cse.config.server.json.EncryptedAKSK;
import cse.config.server.json.VersionCheckModel;
import cse.config.server.quota.QuotasHandler;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ItemService {
  @Autowired
  private ItemsDao itemsDao;

  @Autowired
  private ItemValidator validator;

  @Autowired
  private QuotasHandler quotasHandler;

  @Autowired
  private Encryptor encryptor;

  /**
   * A non-empty revision parameter selects the versioned read that may answer 304. A missing or
   * empty one uses the plain read. The dimensionsInfo parameter is handed on unchecked, so a null
   * value reaches DimensionUtil.unfold.
   */
  public void getItems(RoutingContext context) {
    String dimension = context.request().getParam("dimensionsInfo");
    String revision = context.request().getParam("revision");
    Identity identity = Identity.create(context.request().headers());
    if (revision != null && !revision.equals("")) {
      doGetItemsWithVersion(context, identity, dimension);
    } else {
      doGetItems(context, identity, dimension);
    }
  }

  /**
   * Unfolds the dimension into the key list the DAO reads. An IllegalInputException is answered as
   * a bad request with code 607 and fails the context, returning before any read.
   */
  private void doGetItems(RoutingContext context, Identity identity, String dimension) {
    ErrorCode errorCode = new ErrorCode();
    List<String> keys;
    try {
      keys = DimensionUtil.unfold(dimension);
    } catch (IllegalInputException e) {
      ConfigRespHandler.onBadReqErr(context, errorCode, ErrorCode.ERRORCODE_607);
      context.fail(e);
      return;
    }
    String environment = ContextUtil.getEnvironment(context);
    itemsDao.getItems(context, identity, keys, environment).map(items -> {
      // Without a keyFilter parameter the items are returned untouched.
      String keyFilter = context.request().getParam("keyFilter");
      if (keyFilter == null) {
        return items;
      }
      // Keys of each item that the predicate rejects are first collected into a list and only then
      // removed, so each map's key set is not changed while it is being streamed. The 602 code is
      // handed to ConfigRespHandler.keyFilter for a bad filter.
      Predicate<String> predicate = ConfigRespHandler.keyFilter(context, errorCode, ErrorCode.ERRORCODE_602, keyFilter);

      // 过滤key
      items.values().forEach(item ->
          item.getMap()
              .keySet()
              .stream()
              .filter(predicate.negate())
              .collect(Collectors.toList())
              .forEach(item::remove));

      return items;
    }).setHandler(ar -> {
      // A failed read is mapped to a storage error code before the context is failed with the
      // original cause.
      if (ar.failed()) {
        ErrorCode.onErrByEtcd(context, errorCode, ar.cause().getMessage());
        context.fail(ar.cause());
      } else {
        // The resolved environment is echoed in a response header so the caller sees which
        // environment was read.
        context.response()
            .putHeader("Content-Type", "application/json;charset=utf-8")
            .putHeader(CseHeader.ENVIRONMENT.key(), environment)
            .end(Json.encode(ar.result()));
      }
    });
  }

  /**
   * Same unfolding, read and key filtering as doGetItems, but it reads through getItemsWithVersion
   * and compares the result against the caller's revision.
   */
  private void doGetItemsWithVersion(RoutingContext context, Identity identity, String dimension) {
    ErrorCode errorCode = new ErrorCode();
    List<String> keys;
    try {
      keys = DimensionUtil.unfold(dimension);
    } catch (IllegalInputException e) {
      ConfigRespHandler.onBadReqErr(context, errorCode, ErrorCode.ERRORCODE_607);
      context.fail(e);
      return;
    }
    String environment = ContextUtil.getEnvironment(context);
    itemsDao.getItemsWithVersion(context, identity, keys, environment, true).map(items -> {
      String keyFilter = context.request().getParam("keyFilter");
      if (keyFilter == null) {
        return items;
      }
      Predicate<String> predicate = ConfigRespHandler.keyFilter(context, errorCode, ErrorCode.ERRORCODE_602, keyFilter);

      // 过滤key
      items.values().forEach(item ->
          item.getMap()
              .keySet()
              .stream()
              .filter(predicate.negate())
              .collect(Collectors.toList())
              .forEach(item::remove));

      return items;
    }).setHandler(ar -> {
      if (ar.failed()) {
        ErrorCode.onErrByEtcd(context, errorCode, ar.cause().getMessage());
        context.fail(ar.cause());
      } else {
        // The revision is computed from the items after key filtering, so the same stored data can
        // yield different revisions for different filters.
        VersionCheckModel versionCheck = getAndCheckRevisionInfo(ar.result(), context);
        if (versionCheck.isLatest()) {
          // A matching revision ends the response with 304 and an empty body.
          context.response()
              .putHeader("Content-Type", "text/plain;charset=utf-8")
              .putHeader(CseHeader.ENVIRONMENT.key(), environment)
              .setStatusCode(HttpResponseStatus.NOT_MODIFIED.code())
              .end();
        } else {
          // Otherwise the body carries the filtered items together with their revision info.
          context.response()
              .putHeader("Content-Type", "application/json;charset=utf-8")
              .putHeader(CseHeader.ENVIRONMENT.key(), environment)
              .end(versionCheck.getItemsInfoWithRevision());
        }
      }
    });
  }

  /**
   * Builds the revision model from the returned config and marks it latest only when its revision
   * string equals the request's revision parameter exactly.
   */
  private VersionCheckModel getAndCheckRevisionInfo(
      Map<String, JsonObject> latestConfig, RoutingContext context) {
    String paramRevision = context.request().getParam("revision");
    VersionCheckModel versionCheck = VersionCheckModel.createFromConfig(latestConfig);
    versionCheck.setLatest(versionCheck.getRevisionInfo().equals(paramRevision));
    return versionCheck;
  }

  /**
   * The body's items object may be absent; the audit step below substitutes an empty object in
   * that case.
   */
  public void updateItems(RoutingContext context) {
    String dimension = context.getBodyAsJson().getString("dimensionsInfo");
    Identity identity = Identity.create(context.request().headers());
    String environment = ContextUtil.getEnvironment(context);
    JsonObject items = context.getBodyAsJson().getJsonObject("items");
    // Passed to the validator and read back into the failure message when validation fails.
    StringBuffer contextMessage = new StringBuffer();
    ErrorCode errorCode = new ErrorCode();
    validator.validate(context, identity, dimension, items, contextMessage, environment)
        .compose(valid -> {
          // Invalid input is answered with code 602. The failed future skips the quota check, the
          // write and the usage report.
          if (!valid) {
            ConfigRespHandler.onBadReqErr(context, errorCode, ErrorCode.ERRORCODE_602);
            return Future.failedFuture("items invalid, " + contextMessage.toString());
          }
          // The quota check counts every submitted key as new, including keys that already exist.
          return isOverQuota(context, identity, items);
        })
        .compose(quotaCheck -> {
          // Over quota answers with code 603 and nothing is written.
          if (quotaCheck.getBoolean("isOver")) {
            ConfigRespHandler.onBadReqErr(context, errorCode, ErrorCode.ERRORCODE_603);
            return Future.failedFuture("Over Quota");
          }
          return itemsDao.updateItem(context, identity, dimension, items, environment);
        })
        .compose(qr -> itemsDao.getCountUsage(context, identity))
        .compose(count -> {
          // A null or negative count is treated as a storage failure and marked 605, so no usage
          // report is sent.
          if (null == count || 0 > count) {
            errorCode.setErrorCode(ErrorCode.ERRORCODE_605);
            return Future.failedFuture("Count Usage Failed, Etcd Connection Failed");
          } else {
            return quotasHandler.reportQuotasUsage(identity, count);
          }
        })
        .setHandler(ar -> {
          // audit logging.
          Map<String, JsonArray> auditLogContent = new HashMap<>();
          // The audit record lists only the submitted keys under "modify", never their values. It
          // is written for failed requests as well as successful ones.
          auditLogContent.put("modify", new JsonArray());
          JsonObject auditItems = items == null ? new JsonObject() : items;
          auditItems.stream().forEach(item -> auditLogContent.get("modify").add(item.getKey()));

          // The resource URL is derived from the dimension and the submitted keys by
          // parseConfigResourceUrl.
          AuditTemplate.recordBuilder("config")
              .with("dimension", dimension)
              .with("resourceUrl", parseConfigResourceUrl(dimension,
                  auditItems.stream().map(Map.Entry::getKey).collect(Collectors.toList())))
              .with("audit_log_content", auditLogContent.toString())
              .build(context);

          // Both error helpers receive the failure message before the context is failed with the
          // cause.
          if (ar.failed()) {
            ErrorCode.onErrByDimInval(context, errorCode, ar.cause().getMessage());
            ErrorCode.onErrByTrmOrEtcd(context, errorCode, ar.cause().getMessage());
            context.fail(ar.cause());
          } else {
            context.response()
                .putHeader("Content-Type", "application/json;charset=utf-8")
                .putHeader(CseHeader.ENVIRONMENT.key(), environment).end("{\"Result\": \"Success\"}");
          }
        });
  }

  /**
   * Splits a dimension of the form "service@app#version" into three parts. For example,
   * "svc@app#1.0" gives ["svc","app","1.0"], "svc@app" gives ["svc","app",""], and null gives
   * three empty strings. Only the first two "@" segments and first two "#" segments are looked at.
   */
  private String[] extractDimensionInfo(String dimension) {
    String[] info = {"", "", ""};
    if (dimension == null) {
      return info;
    }
    String[] list = dimension.split("@");
    info[0] = list[0];
    if (list.length > 1) {
      list = list[1].split("#");
      info[1] = list[0];
      if (list.length > 1) {
        info[2] = list[1];
      }
    }
    return info;
  }

  /**
   * A dimension whose service part equals this value marks a darklaunch write, whose keys start
   * with the policy prefix below.
   */
  private static final String DARKLAUNCH = "darklaunch";
  private static final String DARKLAUNCH_POLICY = "cse.darklaunch.policy";

  /**
   * The plain "application" dimension maps to "/services/config". For example, "darklaunch@app"
   * with key "cse.darklaunch.policy.orders" drops the prefix plus one separator character, giving
   * "orders" and then "/services/app/orders/grayRelease". A dimension "svc@app" gives
   * "/services/app/svc/config".
   */
  private String parseConfigResourceUrl(String dimension, List<String> keys) {
    if ("application".equals(dimension)) {
      return "/services/config";
    }
    String[] dimensionInfo = extractDimensionInfo(dimension);
    String serviceName = dimensionInfo[0];
    String appId = dimensionInfo[1];
    if (DARKLAUNCH.equals(serviceName)) {
      List<String> darklaunchKey = keys.stream()
          .filter(e -> e.startsWith(DARKLAUNCH_POLICY))
          .collect(Collectors.toList());
      // Only the first key carrying the policy prefix names the service. Without one, the
      // darklaunch dimension falls through to the config URL.
      if (!darklaunchKey.isEmpty()) {
        serviceName = darklaunchKey.get(0).substring(DARKLAUNCH_POLICY.length() + 1);
        return String.format("/services/%s/%s/grayRelease", appId, serviceName);
      }
    }
    return String.format("/services/%s/%s/config", appId, serviceName);
  }

  /**
   * "svc@app" gives "/govern/app". A dimension without an app part, or null, gives "/govern/list".
   */
  private String parseGovernResourceUrl(String dimension) {
    String appId = extractDimensionInfo(dimension)[1];
    if (StringUtils.isEmpty(appId)) {
      return "/govern/list";
    }
    return String.format("/govern/%s", appId);
  }

  /**
   * Unlike the other write routes, the environment comes from the body rather than ContextUtil.
   * The delete and modify sections default to empty collections, and serviceType defaults to
   * "default".
   */
  public void govern(RoutingContext context) {
    String dimension = context.getBodyAsJson().getString("dimensionsInfo");
    String serviceType = context.getBodyAsJson().getString("serviceType", "default");
    String environment = context.getBodyAsJson().getString("environment");
    Identity identity = Identity.create(context.request().headers());
    String governtype = context.request().getParam("governtype");
    JsonArray delKeys = context.getBodyAsJson().getJsonArray("delete", new JsonArray());
    JsonObject modifyItems = context.getBodyAsJson().getJsonObject("modify", new JsonObject());
    ErrorCode errorCode = new ErrorCode();
    StringBuffer contextMessage = new StringBuffer();
    validator.validate(context, identity, dimension, governtype, delKeys, modifyItems, contextMessage, environment)
        .compose(valid -> {
          // Invalid governance input is answered with code 606.
          if (!valid) {
            ConfigRespHandler.onBadReqErr(context, errorCode, ErrorCode.ERRORCODE_606);
            return Future.failedFuture("modify items invalid, " + contextMessage.toString());
          }
          // Only the modified items count against the quota; deleted keys do not reduce the check.
          return isOverQuota(context, identity, modifyItems);
        })
        .compose(quotaCheck -> {
          if (quotaCheck.getBoolean("isOver")) {
            ConfigRespHandler.onBadReqErr(context, errorCode, ErrorCode.ERRORCODE_603);
            return Future.failedFuture("Over Quota");
          }
          // Deletions and modifications go to the DAO in a single call.
          return itemsDao.deleteAndUpdateItem(context, identity, dimension, delKeys, modifyItems, environment);
        })
        .compose(qr -> itemsDao.getCountUsage(context, identity))
        .compose(count -> {
          if (null == count || 0 > count) {
            errorCode.setErrorCode(ErrorCode.ERRORCODE_605);
            return Future.failedFuture("Count Usage Failed, Etcd Connection Failed");
          } else {
            return quotasHandler.reportQuotasUsage(identity, count);
          }
        })
        .compose(result -> {
          // For PLATFORM services the same change is written a second time, to the dimension and
          // keys that Mesher derives. This runs after the usage report, so the count reported
          // above was taken before this write.
          if ("PLATFORM".equals(serviceType)) {
            return itemsDao.deleteAndUpdateItem(context, identity, Mesher.mesherDimension(dimension),
                Mesher.addDelKeys(delKeys, dimension), Mesher.addModifyItems(modifyItems, dimension),
                environment);
          }
          // Other service types pass the usage-report result through unchanged.
          return Future.succeededFuture(result);
        })
        .setHandler(ar -> {
          // audit logging.
          Map<String, JsonArray> auditLogContent = new HashMap<>();
          // Empty delete or modify sections are left out of the audit content.
          if (!delKeys.isEmpty()) {
            auditLogContent.put("delete", delKeys);
          }
          if (!modifyItems.isEmpty()) {
            auditLogContent.put("modify", new JsonArray());
            modifyItems.stream().forEach(item -> auditLogContent.get("modify").add(item.getKey()));
          }

          AuditTemplate.recordBuilder("govern_policy")
              .with("dimension", dimension)
              .with("governType", governtype)
              .with("resourceUrl", parseGovernResourceUrl(dimension))
              .with("audit_log_content", auditLogContent.toString())
              .build(context);

          if (ar.failed()) {
            ErrorCode.onErrByDimInval(context, errorCode, ar.cause().getMessage());
            ErrorCode.onErrByTrmOrEtcd(context, errorCode, ar.cause().getMessage());
            context.fail(ar.cause());
          } else {
            // On success the response is the items read back for the same dimension. That read
            // resolves its environment through ContextUtil, not the body's environment field.
            doGetItems(context, identity, dimension);
          }
        });
  }

  /**
   * There is no validation or quota step here, since deletion only lowers usage. The flush flag
   * defaults to false and the key list defaults to empty.
   */
  public void deleteItems(RoutingContext context) {
    String dimension = context.getBodyAsJson().getString("dimensionsInfo");
    Identity identity = Identity.create(context.request().headers());
    String environment = ContextUtil.getEnvironment(context);
    boolean flush = context.getBodyAsJson().getBoolean("flush", false);
    JsonArray deleteKeys = context.getBodyAsJson().getJsonArray("keys", new JsonArray());
    ErrorCode errorCode = new ErrorCode();
    itemsDao.deleteItem(context, identity, dimension, deleteKeys, flush, environment)
        .compose(qr -> itemsDao.getCountUsage(context, identity))
        .compose(count -> {
          if (null == count || 0 > count) {
            errorCode.setErrorCode(ErrorCode.ERRORCODE_605);
            return Future.failedFuture("Count Usage Failed, Etcd Connection Failed");
          } else {
            return quotasHandler.reportQuotasUsage(identity, count);
          }
        })
        .setHandler(ar -> {
          // audit logging.
          Map<String, JsonArray> auditLogContent = new HashMap<>();
          // The requested keys are audited whether or not the delete succeeded.
          auditLogContent.put("delete", deleteKeys);

          AuditTemplate.recordBuilder("config")
              .with("dimension", dimension)
              .with("resourceUrl", parseConfigResourceUrl(dimension,
                  deleteKeys.stream().map(k -> (String) k).collect(Collectors.toList())))
              .with("audit_log_content", auditLogContent.toString())
              .build(context);

          if (ar.failed()) {
            // Besides the storage error helper, a missing-key message is given its own error code.
            ErrorCode.onErrByKeyNotExt(context, errorCode, ar.cause().getMessage());
            ErrorCode.onErrByTrmOrEtcd(context, errorCode, ar.cause().getMessage());
            context.fail(ar.cause());
          } else {
            context.response()
                .putHeader("Content-Type", "application/json;charset=utf-8")
                .putHeader(CseHeader.ENVIRONMENT.key(), environment).end("{\"Result\": \"Success\"}");
          }
        });
  }

  /**
   * Both ak and sk must be present and non-empty. Otherwise the request is answered with code 602
   * and failed with an IllegalArgumentException. Each value is encrypted separately into the
   * response.
   */
  public void encryptAKSK(RoutingContext context) {
    String ak = context.request().getParam("ak");
    String sk = context.request().getParam("sk");
    if (StringUtils.isEmpty(ak) || StringUtils.isEmpty(sk)) {
      ConfigRespHandler.onBadReqErr(context, new ErrorCode(), ErrorCode.ERRORCODE_602);
      context.fail(new IllegalArgumentException("ak and sk are required"));
      return;
    }
    context.response()
        .putHeader("Content-Type", "application/json;charset=utf-8")
        .end(Json.encode(new EncryptedAKSK()
            .setEncryptedAK(encryptor.encrypt(ak))
            .setEncryptedSK(encryptor.encrypt(sk))));
  }

  /**
   * Resolves to a JSON object with "usage" (the current stored count) and "isOver". It is over
   * when usage plus the number of new items exceeds the quota. For example, usage 98, three new
   * items and quota "100" give 101 > 100, so isOver is true.
   */
  private Future<JsonObject> isOverQuota(RoutingContext context, Identity identity, JsonObject newItems) {
    Future<JsonObject> future = Future.future();
    JsonObject quotaCheck = new JsonObject();
    quotaCheck.put("usage", 0);
    quotaCheck.put("isOver", false);
    return itemsDao.getCountUsage(context, identity)
        .compose(count -> {
          if (null != count && 0 <= count) {
            quotaCheck.put("usage", count);
            return quotasHandler.getQuotasSize(identity.getToken());
          } else {
            // A null or negative count fails the check instead of treating usage as zero.
            return Future.failedFuture("Count Usage Failed, Etcd Connection Failed");
          }
        })
        .compose(quotaSize -> {
          // An empty quota string means no limit, so isOver stays false.
          if (!quotaSize.isEmpty()) {
            if (quotaCheck.getInteger("usage") + newItems.size() > Integer.parseInt(quotaSize)) {
              quotaCheck.put("isOver", true);
            }
          }
          // The future created at the start is completed here and returned as the compose result.
          future.complete(quotaCheck);
          return future;
        });
  }
}
