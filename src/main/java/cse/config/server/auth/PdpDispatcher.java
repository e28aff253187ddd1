/*
 * Plugs the default enterprise project handler into the shared router as a dispatcher, giving it
 * the fixed order value 1000.
 */
package cse.config.server.auth;

import cse.common.http.server.Dispatcher;

import io.vertx.ext.web.Router;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PdpDispatcher implements Dispatcher {

    private static final int PDP_ORDER = 1000;

    @Autowired
    private DefaultEPIDHandler defaultEPIDHandler;

    @Override
    public int order() {
        return PDP_ORDER;
    }

    @Override
    public void init(Router router) {
        // route() without a path matches every request, so the handler sees all traffic on this
        // router.
        router.route().handler(defaultEPIDHandler);
    }
}
