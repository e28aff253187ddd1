/*
 * Turns a request and an Identity into a key suffix.
 */
package cse.common.throttling;

import io.vertx.ext.web.RoutingContext;

public interface IKeyProvider {

  String getAppendKey(RoutingContext context, Identity identity);

}
