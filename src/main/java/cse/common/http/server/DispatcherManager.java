/*
 * Initialises every Spring-injected Dispatcher on a Router in order. It applies each dispatcher's
 * own prefix, plus any extra prefixes, to the routes that dispatcher adds. It also spreads
 * handlers round-robin over registered Vert.x contexts.
 */
package cse.common.http.server;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.ext.web.Router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("DispatcherManager")
public class DispatcherManager {

  @Autowired
  private List<Dispatcher> dispatchers;

  private List<Context> contexts = new ArrayList<>();

  private AtomicInteger reactiveNextIndex = new AtomicInteger();

  public void initDispatcher(Router router) {
    initDispatcher(router, null);
  }

  /**
   * Each dispatcher's new routes are found by comparing the route count before and after its init.
   * Routes with neither a path nor a dispatcher prefix, such as a catch-all route(), stay global.
   * Example: prefixes {"/a","/b"}, dispatcher prefix "/svc" and a route "/x" read as "/x*". The
   * route becomes "/svc/x*", a copy is added at "/b/svc/x*", and the original ends at "/a/svc/x*".
   */
  public void initDispatcher(Router router, String[] prefixes) {
    if (dispatchers == null) {
      throw new IllegalStateException("must call after context refreshed");
    }
    boolean hasPrefixes = prefixes != null && prefixes.length > 0;
    final String firstPrefix = hasPrefixes ? prefixes[0] : "";
    final List<String> lastPrefixes = hasPrefixes ? Arrays.asList(Arrays.copyOfRange(prefixes, 1, prefixes.length)) :
        Collections.emptyList();
    dispatchers.stream().sorted().forEach(dispatcher -> {
      int previousIndex = router.getRoutes().size();
      dispatcher.init(router);
      int afterIndex = router.getRoutes().size();
      router.getRoutes().subList(previousIndex, afterIndex).stream()
          .filter(route -> !StringUtils.isEmpty(RouteHelper.getPath(route)) || !StringUtils.isEmpty(dispatcher.prefix()))
          .forEach(route -> {
            if (!StringUtils.isEmpty(dispatcher.prefix())) {
              String reroutePath = RouteHelper.getPath(route);
              if (StringUtils.isEmpty(reroutePath) || "/".equals(reroutePath)) {
                reroutePath = dispatcher.prefix();
              } else {
                reroutePath = dispatcher.prefix() + reroutePath;
              }
              RouteHelper.setPath(route, reroutePath);
            }

            lastPrefixes.forEach(prefix -> RouteHelper.reroute(router, route, prefix));

            if (!StringUtils.isEmpty(firstPrefix)) {
              RouteHelper.setPath(route, firstPrefix + RouteHelper.getPath(route));
            }
          });
    });
  }

  public void addContext(Context context) {
    if (context != null) {
      contexts.add(context);
    }
  }

  /**
   * With no contexts the handler runs at once on the caller's thread with null; otherwise each
   * call takes the next context, so with three contexts a counter of 4 gives 4 % 3 = 1.
   */
  public void runOnContext(Handler handler) {
    if (contexts.isEmpty()) {
      handler.handle(null);
      return;
    }
    int idx = reactiveNextIndex.getAndIncrement() % contexts.size();
    // the counter may overflow to negative values
    if (idx < 0) {
      idx = contexts.size() + idx;
    }
    contexts.get(idx).runOnContext(handler);
  }
}
