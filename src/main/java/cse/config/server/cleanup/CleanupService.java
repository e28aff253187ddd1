/*
 * Deletes every stored item of the calling project, recounts the domain's item usage and reports
 * it to the quota handler, then writes an audit record and the HTTP reply. The steps form one
 * Vert.x future chain, so a failure at any step skips the later steps and goes straight to the
 * final handler.
 */
package cse.config.server.cleanup;

import cse.common.audit.cts.AuditTemplate;
import cse.common.identity.Identity;
import cse.config.server.ErrorCode;
import cse.config.server.dao.ItemsDao;
import cse.config.server.quota.QuotasHandler;

import io.vertx.core.Future;
import io.vertx.ext.web.RoutingContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanupService {
  @Autowired
  private ItemsDao itemsDao;

  @Autowired
  private QuotasHandler quotasHandler;

  public void cleanup(RoutingContext context) {
    Identity identity = Identity.create(context.request().headers());
    String projectIdFromBody = context.getBodyAsJson().getString("projectId");
    // Shared with the lambdas below: only the count check sets a code, and the final handler
    // passes it to the ErrorCode helpers.
    ErrorCode errorCode = new ErrorCode();
    itemsDao.cleanup(context, identity, projectIdFromBody)
        .compose(qr -> itemsDao.getCountUsage(context, identity))
        .compose(count -> {
          // A count of zero is valid and is reported as usage; only a missing or negative count is
          // treated as a store failure.
          if (count == null || 0 > count) {
            errorCode.setErrorCode(ErrorCode.ERRORCODE_605);
            return Future.failedFuture("Count Usage Failed, Etcd Connection Failed");
          }
          return quotasHandler.reportQuotasUsage(identity, count);
        }).setHandler(ar -> {
          // The audit record is written on success and on failure alike, before the reply is sent.
          Map<String, String> auditLogContent = new HashMap<>();
          auditLogContent.put("delete", projectIdFromBody);
          AuditTemplate.recordBuilder("config_cleanup")
              .with("projectId", projectIdFromBody)
              .with("audit_log_content", auditLogContent.toString())
              .build(context);
          if (ar.failed()) {
            ErrorCode.onErrByKeyNotExt(context, errorCode, ar.cause().getMessage());
            ErrorCode.onErrByTrmOrEtcd(context, errorCode, ar.cause().getMessage());
            context.fail(ar.cause());
          } else {
            context.response().putHeader("Content-Type", "application/json;charset=utf-8")
                .end("{\"Result\": \"Success\"}");
          }
        });
  }
}
