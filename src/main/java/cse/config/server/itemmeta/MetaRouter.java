/*
 * Exposes the item-metadata service at /configuration/v2/items_meta, sending GET, PUT and DELETE
 * to MetaService's query, update and delete handlers. It also registers an audit template named
 * item_meta.
 */
package cse.config.server.itemmeta;

import cse.common.audit.cts.AuditTemplate;
import cse.common.audit.cts.Auditor;
import cse.common.http.server.Dispatcher;
import cse.config.server.DispatchOrder;

import io.vertx.ext.web.Router;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetaRouter implements Dispatcher, Auditor {
  private static final String PATH = "/configuration/v2/items_meta";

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
    return DispatchOrder.META;
  }

  @Override
  public List<AuditTemplate> registerTemplates() {
    // The template's resource fields take the dimension value, and it labels PUT as Update and
    // DELETE as Delete. MetaService records against this item_meta name after every update or
    // delete.
    return Collections.singletonList(new AuditTemplate("item_meta", "{dimension}", "{dimension}", "",
        new String[][] {{"PUT", "Update"}, {"DELETE", "Delete"}}));
  }
}
