/*
 * Attaches the throttling handler to every route, but only when cse.server.authmode is not "none".
 * It reports 400 as its dispatcher order.
 */
package cse.common.throttling;

import cse.common.http.server.Dispatcher;

import io.vertx.ext.web.Router;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("'${cse.server.authmode}' != 'none'")
public class ThrottlingInterceptor implements Dispatcher {

  @Autowired
  private ThrottlingHandler throttlingHandler;

  @Override
  public void init(Router router) {
    router.route().handler(throttlingHandler);

  }

  @Override
  public int order() {
    return 400;
  }

}
