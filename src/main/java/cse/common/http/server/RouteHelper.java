/*
 * Reads private fields of Vert.x RouteImpl by reflection, so a route's path, methods, handlers,
 * content types, regex groups and flags can be read back, changed or copied. DispatcherManager
 * uses getPath and setPath to prefix routes, and reroute to clone a route under another prefix.
 */
package cse.common.http.server;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.MIMEHeader;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.impl.RouteImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public final class RouteHelper {
    private RouteHelper() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(RouteHelper.class);

    /**
     * Builds a second route on the router at prefix plus the original path. It copies methods,
     * normal and failure handlers, consumes and produces types, regex group names, enabled state
     * and path normalisation. If the path or any method or handler list cannot be read, it only
     * logs a warning and adds nothing.
     */
    public static void reroute(Router router, Route route, String prefix) {
        Set<HttpMethod> methods = getMethods(route);
        List<Handler<RoutingContext>> contextHandlers = getContextHandlers(route);
        List<Handler<RoutingContext>> failureHandlers = getFailureHandlers(route);
        String path = getPath(route);
        if (StringUtils.isEmpty(path) || Objects.isNull(methods) || Objects.isNull(contextHandlers) || Objects.isNull(failureHandlers)) {
            LOGGER.warn("reroute {} with {} failed: null field(s)", path, prefix);
            return;
        }
        List<HttpMethod> methodList = new ArrayList<>(methods);
        Route reroute = router.route();
        // The regex flag is taken from the source route, so a pattern stays a pattern after
        // prefixing.
        setPath(reroute, prefix + path, isRegex(route));
        methodList.forEach(reroute::method);
        contextHandlers.forEach(reroute::handler);
        failureHandlers.forEach(reroute::failureHandler);
        getConsumers(route).forEach(consume -> reroute.consumes(consume.rawValue()));
        getProduces(route).forEach(produce -> reroute.produces(produce.rawValue()));
        reroute.setRegexGroupsNames(getGroups(route));
        if (getEnabled(route)) {
            reroute.enable();
        } else {
            reroute.disable();
        }
        reroute.useNormalisedPath(getUseNormalisedPath(route));
    }

    /**
     * A regex path goes to pathRegex and a plain one to path, where a trailing * makes Vert.x
     * match by prefix.
     */
    public static void setPath(Route route, String path, boolean regex) {
        if (regex) {
            route.pathRegex(path);
        } else {
            route.path(path);
        }
    }

    public static void setPath(Route route, String path) {
        setPath(route, path, isRegex(route));
    }

    public static Set<HttpMethod> getMethods(Route route) {
        Object methods = getField(route, "methods");
        if (Objects.nonNull(methods)) {
            return (Set<HttpMethod>) methods;
        }
        LOGGER.warn("Route methods is null");
        return null;
    }

    public static List<Handler<RoutingContext>> getContextHandlers(Route route) {
        Object handlers = getField(route, "contextHandlers");
        if (Objects.nonNull(handlers)) {
            return (List<Handler<RoutingContext>>) handlers;
        }
        LOGGER.warn("Route contextHandlers is null");
        return null;
    }

    public static List<Handler<RoutingContext>> getFailureHandlers(Route route) {
        Object handlers = getField(route, "failureHandlers");
        if (Objects.nonNull(handlers)) {
            return (List<Handler<RoutingContext>>) handlers;
        }
        LOGGER.warn("Route failureHandlers is null");
        return null;
    }

    /**
     * A route counts as regex when it has a compiled pattern but no plain path.
     */
    public static boolean isRegex(Route route) {
        return route.getPath() == null && getPattern(route) != null;
    }

    /**
     * Returns text that setPath can take back: a regex route's pattern source, or a plain path
     * with * appended when it has no :parameters and is not exact. So "/x" as a prefix route reads
     * as "/x*" and keeps prefix matching after being rewritten.
     */
    public static String getPath(Route route) {
        if (isRegex(route)) {
            return getPattern(route).pattern();
        }

        String path = route.getPath();
        if (!StringUtils.isEmpty(path) && path.indexOf(':') == -1 && !(Boolean) getField(route, "exactPath")) {
            path = path + "*";
        }
        return path;
    }

    public static boolean getUseNormalisedPath(Route route) {
        return (Boolean) getField(route, "useNormalisedPath");
    }

    public static boolean getEnabled(Route route) {
        return (Boolean) getField(route, "enabled");
    }

    public static Set<MIMEHeader> getConsumers(Route route) {
        Object consumers = getField(route, "consumes");
        if (Objects.nonNull(consumers)) {
            return (Set<MIMEHeader>) consumers;
        }
        LOGGER.warn("Route consumers is null");
        return null;
    }

    public static Set<MIMEHeader> getProduces(Route route) {
        Object produces = getField(route, "produces");
        if (Objects.nonNull(produces)) {
            return (Set<MIMEHeader>) produces;
        }
        LOGGER.warn("Route produces is null");
        return null;
    }

    public static Pattern getPattern(Route route) {
        Object pattern = getField(route, "pattern");
        if (Objects.nonNull(pattern)) {
            return (Pattern) pattern;
        }
        return null;
    }

    public static List<String> getGroups(Route route) {
        Object groups = getField(route, "groups");
        if (Objects.nonNull(groups)) {
            return (List<String>) groups;
        }
        return null;
    }

    /**
     * Looks the name up on RouteImpl itself; any reflection failure is logged and yields null,
     * which getMethods and similar getters then report as a warning.
     */
    public static Object getField(Route route, String field) {
        try {
            Field f = RouteImpl.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(route);
        } catch (Exception e) {
            LOGGER.error("get field from Route failed", e);
            return null;
        }
    }
}
