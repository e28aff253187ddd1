/*
 * Handles item-metadata HTTP requests. Each handler reads the 'app' dimension, the caller identity
 * from headers and the environment, then calls MetaDao asynchronously. In the result handler a
 * failure is passed through ErrorCode mappings before the context is failed, and a success writes
 * a JSON response. Updates first run 'items_meta' through MetaValidator. Updates and deletes write
 * an item_meta audit record whether or not they succeed.
 */
package cse.config.server.itemmeta;

import cse.common.audit.cts.AuditTemplate;
import cse.common.https.ContextUtil;
import cse.common.identity.Identity;
import cse.config.server.ConfigRespHandler;
import cse.config.server.ErrorCode;
import cse.config.server.dao.MetaDao;

import io.vertx.core.Future;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetaService {
    @Autowired
    private MetaDao metaDao;

    @Autowired
    private MetaValidator validator;

    /**
     * Returns the DAO's metadata objects encoded as JSON, reading 'app' and an optional
     * 'keyFilter' from the query parameters.
     */
    public void getMetas(RoutingContext context) {
        String dimension = context.request().getParam("app");
        Identity identity = Identity.create(context.request().headers());
        String environment = ContextUtil.getEnvironment(context);
        ErrorCode errorCode = new ErrorCode();
        metaDao.getMetas(context, identity, dimension, environment).map(metas -> {
            String keyFilter = context.request().getParam("keyFilter");
            // Without keyFilter the DAO result passes through unchanged.
            if (keyFilter == null) {
                return metas;
            }
            // Keys that fail the predicate are first collected into a list and only then removed,
            // so no map is changed while its key set is being streamed.
            Predicate<String> predicate =
                    ConfigRespHandler.keyFilter(context, errorCode, ErrorCode.ERRORCODE_601, keyFilter);
            metas.values().forEach(meta ->
                meta.getMap().keySet().stream().filter(v -> !predicate.test(v)).collect(Collectors.toList()).forEach(meta::remove));
            return metas;
        }).setHandler(ar -> {
            // The failure message is offered to the invalid-dimension and storage-error mappings
            // in turn, then the context fails with the original cause.
            if (ar.failed()) {
                ErrorCode.onErrByDimInval(context, errorCode, ar.cause().getMessage());
                ErrorCode.onErrByEtcd(context, errorCode, ar.cause().getMessage());
                context.fail(ar.cause());
                return;
            }
            context.response()
                    .putHeader("Content-Type", "application/json;charset=utf-8")
                    .end(Json.encode(ar.result()));
        });
    }

    /**
     * Reads 'app' and 'items_meta' from the JSON body and stores the metadata only after the
     * validator accepts it.
     */
    public void updateMeta(RoutingContext context) {
        String dimension = context.getBodyAsJson().getString("app");
        Identity identity = Identity.create(context.request().headers());
        String environment = ContextUtil.getEnvironment(context);
        JsonObject metas = context.getBodyAsJson().getJsonObject("items_meta");
        StringBuffer contextMessage = new StringBuffer();
        ErrorCode errorCode = new ErrorCode();
        validator.validate(dimension, metas, contextMessage).compose(valid ->{
            // An invalid body is reported through onBadReqErr with code 601. The failed future
            // carries the validator's collected message and skips the DAO call.
            if(! valid){
                ConfigRespHandler.onBadReqErr(context, errorCode, ErrorCode.ERRORCODE_601);
                return Future.failedFuture("metas invalid, " + contextMessage.toString());
            }
            return metaDao.updateMeta(context, identity, dimension, context.getBodyAsJson().getJsonObject("items_meta"), environment);
        }).setHandler(ar->{
            // The audit record is built before the success check, so rejected and failed updates
            // are audited too. It lists only the submitted key names, and a missing items_meta
            // yields an empty modify list.
            Map<String, JsonArray> auditLogContent = new HashMap<>();
            auditLogContent.put("modify", new JsonArray());
            (metas == null ? new JsonObject() : metas).stream().forEach(item -> {
                auditLogContent.get("modify").add(item.getKey());
            });
            AuditTemplate.recordBuilder("item_meta")
                    .with("dimension", dimension)
                    .with("audit_log_content", auditLogContent.toString())
                    .build(context);
            if (ar.failed()) {
                ErrorCode.onErrByDimInval(context, errorCode, ar.cause().getMessage());
                ErrorCode.onErrByEtcd(context, errorCode, ar.cause().getMessage());
                context.fail(ar.cause());
                return;
            }
            context.response()
                    .putHeader("Content-Type", "application/json;charset=utf-8")
                    .end("{\"Result\": \"Success\"}");
        });
    }

    /**
     * Deletes the keys in the body's 'keys' array for the body's 'app' dimension.
     */
    public void deleteMeta(RoutingContext context) {
        String dimension = context.getBodyAsJson().getString("app");
        Identity identity = Identity.create(context.request().headers());
        String environment = ContextUtil.getEnvironment(context);
        ErrorCode errorCode = new ErrorCode();
        metaDao.deleteMeta(context, identity, dimension, context.getBodyAsJson().getJsonArray("keys"), environment)
                .setHandler(ar -> {
                    // Records the requested keys under delete, whatever the outcome of the call.
                    Map<String, JsonArray> auditLogContent = new HashMap<>();
                    auditLogContent.put("delete", context.getBodyAsJson().getJsonArray("keys"));
                    AuditTemplate.recordBuilder("item_meta")
                            .with("dimension", dimension)
                            .with("audit_log_content", auditLogContent.toString())
                            .build(context);
                    if (ar.failed()) {
                        // Failures here are mapped as key-not-found or storage errors, not as an
                        // invalid dimension as in the other handlers.
                        ErrorCode.onErrByKeyNotExt(context, errorCode, ar.cause().getMessage());
                        ErrorCode.onErrByEtcd(context, errorCode, ar.cause().getMessage());
                        context.fail(ar.cause());
                        return;
                    }
                    context.response()
                            .putHeader("Content-Type", "application/json;charset=utf-8")
                            .end("{\"Result\": \"Success\"}");
                });
    }
}
