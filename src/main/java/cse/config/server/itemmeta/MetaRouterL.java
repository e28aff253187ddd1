/*
 * Registers the same three MetaService handlers as MetaRouter under the project-scoped path
 * /v3/:project_id/configuration/items_meta. It uses its own META_L order slot and adds no audit
 * template, so audit records still rely on MetaRouter's template.
 */
package cse.config.server.itemmeta;

import cse.common.http.server.Dispatcher;
import cse.config.server.DispatchOrder;

import io.vertx.ext.web.Router;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetaRouterL implements Dispatcher {
    private static final String PATH = "/v3/:project_id/configuration/items_meta";

    @Autowired
    private MetaService service;

    @Override
    public void init(Router router) {
        router.get(PATH).handler(service::getMetas);
        router.put(PATH).handler(service::updateMeta);
        router.delete(PATH).handler(service::deleteMeta);
    }

    @Override
    public int order() {
        return DispatchOrder.META_L;
    }
}
