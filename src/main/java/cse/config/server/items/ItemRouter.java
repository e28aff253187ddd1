/*
 * Registers the v2 configuration item HTTP routes on a Vert.x router and hands every request to
 * ItemService. init also registers two SLA labels that classify requests by URI and method.
 * registerTemplates supplies audit templates that map HTTP methods to operation names for the
 * config and govern_policy resources. order places this dispatcher according to
 * DispatchOrder.ITEM.
 */
package cse.config.server.items;

import cse.common.audit.cts.AuditTemplate;
import cse.common.audit.cts.Auditor;
import cse.common.http.server.Dispatcher;
import cse.common.metric.sla.LabelManager;
import cse.config.server.DispatchOrder;

import io.vertx.ext.web.Router;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemRouter implements Dispatcher, Auditor {

  private static final String PATH = "/configuration/v2/items";

  private static final String PATH_ENCRYPTED = "/configuration/v2/encrypt";

  @Autowired
  private ItemService service;

  @Override
  public void init(Router router) {
    // Any PUT whose URI contains "/items/" counts as governance, which matches the
    // "/items/:governtype" route below.
    LabelManager.register("govern",
        (uri, method) -> "PUT".equals(method) && uri.contains("/items/"));

    // Only URIs ending exactly in the collection path are labelled, so the governtype and encrypt
    // paths are excluded.
    LabelManager.register("configItems",
        (uri, method) -> uri.endsWith(PATH));

    router.get(PATH).handler(service::getItems);
    // The governtype path parameter names the governance type. Both PUT and POST on the collection
    // path go to updateItems.
    router.put(PATH + "/:governtype").handler(service::govern);
    router.put(PATH).handler(service::updateItems);
    router.post(PATH).handler(service::updateItems);
    router.delete(PATH).handler(service::deleteItems);

    router.get(PATH_ENCRYPTED).handler(service::encryptAKSK);
  }

  @Override
  public int order() {
    return DispatchOrder.ITEM;
  }

  @Override
  public List<AuditTemplate> registerTemplates() {
    // Two templates: "config" records PUT as Modify, POST as Create and DELETE as Delete, while
    // "govern_policy" records only PUT, with governType as its resource name.
    return Arrays.asList(
        new AuditTemplate("config",
            "{dimension}", "{dimension}", "{resourceUrl}",
            new String[][] {
                {"PUT", "Modify"},
                {"POST", "Create"},
                {"DELETE", "Delete"},
            }),
        new AuditTemplate("govern_policy",
            "{dimension}", "{governType}", "{resourceUrl}",
            new String[][] {
                {"PUT", "Modify"},
            })
    );
  }
}
