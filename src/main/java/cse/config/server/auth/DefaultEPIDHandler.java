/*
 * Supplies the enterprise project for each request as an already completed future holding the
 * fixed value "0", without any lookup.
 */
package cse.config.server.auth;

import cse.common.auth.enterprise.EnterpriseProjectHandler;

import io.vertx.core.Future;
import io.vertx.ext.web.RoutingContext;

import org.springframework.stereotype.Component;

@Component
public class DefaultEPIDHandler extends EnterpriseProjectHandler {

    @Override
    public Future<String> provideEnterpriseProject(RoutingContext context) {
        return Future.succeededFuture("0");
    }
}
