/*
 * Verticle that serves a health endpoint on the loopback interface. GET /healthz passes the
 * optional "mode" query parameter to HealthChecker.isHealthy. It answers with a JSON UP body when
 * the async result succeeds with true, and with an empty 500 otherwise. Start completes only once
 * the server is listening, or fails with the listen error. For the "local" deploy type no server
 * is started and start completes at once.
 */
package cse.config.server;

import cse.common.health.HealthChecker;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.ext.web.Router;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthVerticle extends AbstractVerticle {
	private static final Logger LOGGER = LoggerFactory.getLogger(HealthVerticle.class);
	
	private static String LOCAL_DEPLOY_TYPE = "local";

	private int port;

	private HealthChecker healthChecker;

	private String deployType;

	public HealthVerticle(int port, HealthChecker healthChecker, String deployType) {
		this.healthChecker = healthChecker;
		this.port = port;
		this.deployType = deployType;
	}

	@Override
	public void start(Future<Void> startFuture) throws Exception {
		// The constant is compared first, so a null deployType simply goes on to start the server.
		if (LOCAL_DEPLOY_TYPE.equals(deployType)) {
			startFuture.complete();
			return;
		}

		HttpServerOptions options = new HttpServerOptions();
		// only listen on loopback interface
		options.setHost("127.0.0.1").setPort(port);

		HttpServer server = vertx.createHttpServer(options);

		Router router = Router.router(vertx);

		router.get("/healthz").handler(context -> {
			// A missing parameter yields null, which is passed on unchanged.
			String mode = context.request().getParam("mode");
			healthChecker.isHealthy(mode).setHandler(ar -> {
				// A failed future and a successful false result both lead to a 500.
				if (ar.succeeded() && ar.result()) {
					context.response().putHeader("Content-Type", "application/json;charset=utf-8")
							.end("{\"info\":\"health server\", \"status\": \"UP\"}");
				} else {
					LOGGER.error("health check fail");
					context.response().setStatusCode(HttpResponseStatus.INTERNAL_SERVER_ERROR.code()).end();
				}
			});
		});

		server.requestHandler(router).listen(ar -> {
			if (ar.failed()) {
				LOGGER.error("health server listen fail", ar.cause());
				startFuture.fail(ar.cause());
				return;
			}

			// actualPort reports the port actually bound, which differs from the configured one
			// when port is 0.
			LOGGER.info("health server listen on {}:{}", options.getHost(), ar.result().actualPort());
			startFuture.complete();
		});
	}
}
