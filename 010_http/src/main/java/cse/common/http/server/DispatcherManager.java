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

    public void initDispatcher(Context context, Router router) {
        initDispatcher(context, router, null);
    }

    public void initDispatcher(Context context, Router router, String[] prefixes) {
        contexts.add(context);
        if (dispatchers == null) {
            throw new IllegalStateException("must call after context refreshed");
        }
        final boolean isPrefix = prefixes != null && prefixes.length > 0;
        final String firstPrefix = isPrefix ? prefixes[0] : "";
        final List<String> lastPrefixes = isPrefix ?
                Arrays.asList(Arrays.copyOfRange(prefixes, 1, prefixes.length))
                : Collections.emptyList();
        dispatchers.stream().sorted()
                .forEach(disp -> {
                    final int previousIndex = router.getRoutes().size();
                    disp.init(router);
                    final int afterIndex = router.getRoutes().size();
                    // 对新增的路由进行挂载（路由拦截器不处理）
                    router.getRoutes().subList(previousIndex, afterIndex)
                            .stream()
                            // 只处理非路由拦截器
                            .filter(route -> !StringUtils.isEmpty(RouteHelper.getPath(route)) || !StringUtils.isEmpty(disp.prefix()))
                            .forEach(route -> {
                                // 添加外部拦截器前缀
                                if (!StringUtils.isEmpty(disp.prefix())) {
                                    String reroutePath = RouteHelper.getPath(route);
                                    if (StringUtils.isEmpty(reroutePath)) {
                                        reroutePath = disp.prefix();
                                    } else {
                                        reroutePath = disp.prefix() + reroutePath;
                                    }
                                    RouteHelper.setPath(route, reroutePath);
                                }
                                // 添加内部拦截器前缀
                                lastPrefixes.forEach(prefix -> RouteHelper.reroute(router, route, prefix));
                                // 添加内部业务路由前缀
                                if (!StringUtils.isEmpty(firstPrefix)) {
                                    RouteHelper.setPath(route, firstPrefix + RouteHelper.getPath(route));
                                }
                            });
                });
    }

    public void runOnContext(Handler h) {
        if (contexts.isEmpty()) {
            h.handle(null);
            return;
        }
        int idx = reactiveNextIndex.getAndIncrement() % contexts.size();
        if (idx < 0) {
            idx = contexts.size() + idx;
        }
        contexts.get(idx).runOnContext(h);
    }
}
