/*
 * Exposes the same item and encrypt handlers as ItemRouter under project-scoped v3 paths, without
 * SLA labels or audit templates.
 */
package cse.config.server.items;

import cse.common.http.server.Dispatcher;

import io.vertx.ext.web.Router;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemRouterL implements Dispatcher {

  /**
   * The project_id path parameter is part of the route but is left for the shared ItemService
   * handlers to read.
   */
  private static final String PATH = "/v3/:project_id/configuration/items";

  private static final String PATH_ENCRYPTED = "/v3/:project_id/configuration/encrypt";

  @Autowired
  private ItemService service;

  @Override
  public void init(Router router) {
    router.get(PATH).handler(service::getItems);
    router.put(PATH + "/:governtype").handler(service::govern);
    router.put(PATH).handler(service::updateItems);
    router.post(PATH).handler(service::updateItems);
    router.delete(PATH).handler(service::deleteItems);

    router.get(PATH_ENCRYPTED).handler(service::encryptAKSK);
  }

  @Override
  public int order() {
    // The dispatcher order value is fixed at 1010 here rather than taken from DispatchOrder.
    return 1010;
  }
}
