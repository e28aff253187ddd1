/*
 * Registers the injected token handler on every route of the Vert.x router, and is created only
 * when the configured auth mode is anything other than none.
 */
package cse.common.auth;

import cse.common.http.server.Dispatcher;

import io.vertx.ext.web.Router;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${cse.server.authmode}' != 'none'")
public class AuthInterceptor implements Dispatcher {

    @Autowired
    private TokenHandler tokenHandler;

    @Override
    public void init(Router router) {
        router.route().handler(tokenHandler);
    }

    @Override
    public int order() {
        return 300;
    }
}
