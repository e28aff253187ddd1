/*
 * Contract for the pluggable request validators. Each implementation returns an asynchronous
 * ValidResult for a request, plus an order value from the constants PRE 0, PHYSICAL_ENGINE 1, PDP
 * 2 and CSE 3. The default overload unpacks a Vert.x RoutingContext into headers, method,
 * normalised path and remote address, then calls the abstract method.
 */
package cse.common.auth.valid;

import cse.common.https.HttpUtil;
import cse.common.token.TokenPair;

import io.vertx.core.Future;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface RoleValidator {

    Logger LOGGER = LoggerFactory.getLogger(RoleValidator.class);

    int PRE = 0;
    int PHYSICAL_ENGINE = 1;
    int PDP = 2;
    int CSE = 3;


    Future<ValidResult> valid(MultiMap headers, HttpMethod method, String path, String remoteAddr, TokenPair tokenPair);

    default Future<ValidResult> valid(RoutingContext context, TokenPair tokenPair) {
        HttpServerRequest request = context.request();
        return valid(request.headers(), request.method(), context.normalisedPath(), HttpUtil.getRemoteAddr(request), tokenPair);
    }

    int order();

}
