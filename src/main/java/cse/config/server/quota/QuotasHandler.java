/*
 * Asynchronous quota operations: look up quota size by user token and report usage per identity.
 */
package cse.config.server.quota;

import cse.common.identity.Identity;

import io.vertx.core.Future;

public interface QuotasHandler {
  Future<String> getQuotasSize(String userToken);
  Future<String> reportQuotasUsage(Identity identity, int usedQuotaSize);
}
