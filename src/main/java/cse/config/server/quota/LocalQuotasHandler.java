/*
 * Local QuotasHandler bean that ignores its inputs: usage reports always succeed with "OK", and
 * the quota size is always "1000".
 */
package cse.config.server.quota;

import cse.common.identity.Identity;

import io.vertx.core.Future;

import org.springframework.stereotype.Component;

@Component
public class LocalQuotasHandler implements QuotasHandler {
  @Override
  public Future<String> reportQuotasUsage(Identity identity, int usedQuotaSize) {
    return Future.succeededFuture("OK");
  }

  @Override
  public Future<String> getQuotasSize(String userToken) {
    return Future.succeededFuture(String.valueOf(1000));
  }
}
