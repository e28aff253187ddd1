/*
 * Registers four fixed GET routes on a Vert.x router. The plain and project-scoped version paths
 * answer with the text v3, and both health paths answer with a constant JSON body reporting status
 * UP. No handler reads the request, so every call gets the same reply.
 */
package cse.config.server.health;

import cse.common.http.server.Dispatcher;
import cse.config.server.DispatchOrder;

import io.vertx.ext.web.Router;

import org.springframework.stereotype.Component;

@Component
public class HealthRouter implements Dispatcher {
  @Override
  public void init(Router router) {
      router.get("/version").handler(context -> {
        context.response().end("v3");
      });
    router
        .get("/health")
        .handler(
            context -> {
              context
                  .response()
                  .putHeader("Content-Type", "application/json;charset=utf-8")
                  .end("{\"info\":\"Config_Center\", \"status\": \"UP\"}");
            });

    // The project-scoped copies match any project_id segment and give the same answers as the
    // unscoped paths.
    router
            .get("/v3/:project_id/configuration/" + "version")
            .handler(context -> {
              context.response().end("v3");
            });

    router
            .get("/v3/:project_id/configuration/" + "health")
            .handler(
                    context -> {
                      context
                              .response()
                              .putHeader("Content-Type", "application/json;charset=utf-8")
                              .end("{\"info\":\"Config_Center\", \"status\": \"UP\"}");
                    });
  }

  @Override
  public int order() {
    // Returns the HEALTH constant from DispatchOrder as this dispatcher's order value.
    return DispatchOrder.HEALTH;
  }
}
