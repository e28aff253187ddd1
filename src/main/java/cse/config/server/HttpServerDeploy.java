/*
 * On each Spring context refresh, builds a Vert.x router that the dispatcher manager fills with
 * routes, logs those routes once, and deploys one HTTP server verticle per available processor,
 * all sharing that router. Each verticle registers its context with the dispatcher manager before
 * listening. Only when every server instance has started is a single health verticle deployed on
 * the configured port.
 */
package cse.config.server;

import cse.common.health.HealthChecker;
import cse.common.http.server.DispatcherManager;
import cse.common.http.server.HttpServerOptionFactory;
import cse.common.http.server.ServerProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.impl.cpu.CpuCoreSensor;
import io.vertx.ext.web.Router;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class HttpServerDeploy implements ApplicationListener<ContextRefreshedEvent> {

    /**
     * The processor count sets how many server verticle instances are deployed, so the servers
     * scale with the cores.
     */
    private static final int DEFAULT_INSTANCES = CpuCoreSensor.availableProcessors();

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerDeploy.class);


    @Autowired
    private Vertx vertx;

    @Autowired
    private ServerProperties serverProperties;

    @Autowired
    private HealthChecker healthChecker;

    @Autowired
    private DispatcherManager dispatcherMgr;

    @Value("${paas.deployType}")
    private String deployType;

    /**
     * Shared across refresh events so that the route listing is logged only for the first refresh,
     * while the router and deployments are still rebuilt on every refresh.
     */
    private AtomicBoolean reported = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        Router router = Router.router(vertx);
        dispatcherMgr.initDispatcher(router);
        // compareAndSet flips the flag atomically, so even concurrent refreshes log the routes at
        // most once.
        if (reported.compareAndSet(false, true)) {
            LOGGER.info("routers:\n{}", router.getRoutes()
                .stream()
                .map(r -> r.toString())
                .collect(Collectors.joining("\n")));
        }

        DeploymentOptions deployOptions = new DeploymentOptions();
        deployOptions.setInstances(DEFAULT_INSTANCES);

        vertx.deployVerticle(() -> new AbstractVerticle() {
            @Override
            public void start(Future<Void> startFuture) throws Exception {
                HttpServerOptions options = HttpServerOptionFactory.buildOptions(serverProperties);
                // Runs before the server is created, so the dispatcher manager knows this
                // instance's event-loop context before any request arrives.
                dispatcherMgr.addContext(context);
                HttpServer server = vertx.createHttpServer(options);
                server.requestHandler(router)
                    .exceptionHandler(e -> LOGGER.error("client connection fail", e))
                    .listen(ar -> {
                        if (ar.failed()) {
                            LOGGER.error("http server listen fail", ar.cause());
                            // Failing one instance fails the whole deployment, so the completion
                            // handler logs the error and the health verticle is never deployed.
                            startFuture.fail(ar.cause());
                            return;
                        }
                        LOGGER.info("http server listen on {}:{}", options.getHost(), ar.result().actualPort());
                        startFuture.complete();
                    });
            }
        }, deployOptions, ar -> {
            if (ar.succeeded()) {
                // setInstances(1) changes the same options object used above, which is harmless
                // because the server deployment has already finished.
                vertx.deployVerticle(() ->
                    new HealthVerticle(serverProperties.getPort(), healthChecker, deployType), deployOptions.setInstances(1));
            } else {
                LOGGER.error("http server deploy fail", ar.cause());
            }
        });
    }
}
