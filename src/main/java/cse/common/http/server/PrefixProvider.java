/*
 * Optional route prefix for a dispatcher, plus the request URI from the point where that prefix
 * starts.
 */
package cse.common.http.server;

import io.vertx.ext.web.RoutingContext;

import java.util.Map;

public interface PrefixProvider {
    default String prefix() {
        return "";
    }

    default String uri(RoutingContext context) {
        String prefix = prefix();
        Map<String, String> pathParams = context.pathParams();
        for (String k : pathParams.keySet()) {
            prefix = prefix.replace(":" + k, pathParams.get(k));
        }
        String uri = context.request().uri();
        // Example: prefix "/v1/:id" with id=7 in the URI "/api/v1/7/x" gives "/v1/7/x"; an empty
        // prefix returns the whole URI.
        int index = uri.indexOf(prefix);
        if (index != -1) {
            return uri.substring(index);
        }
        return "";
    }
}
