/*
 * Vert.x route handler that also supplies an internal token pair; getInternalToken maps it to the
 * token string.
 */
package cse.common.http;

import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.ext.web.RoutingContext;

public interface BaseTokenHandler extends Handler<RoutingContext> {
    Future<TokenPair> getInternalTokenPair();

    default Future<String> getInternalToken() {
        return getInternalTokenPair().map(TokenPair::getTokenStr);
    }
}
