/*
 * Runs an HTTP server on the fresh port that accepts websocket connections only on the
 * configuration refresh paths and only with a dimensionsInfo query parameter. It checks the
 * request token and then registers the socket with WatcherPool under the first dimensionsInfo
 * value. Closing the socket unregisters that same key. The start future completes or fails with
 * the listen result.
 */
package cse.config.server.websocket;

import cse.common.auth.TokenHandler;
import cse.common.auth.valid.ValidResult;
import cse.common.http.server.HttpServerOptionFactory;
import cse.common.http.server.ServerProperties;
import cse.config.server.watcher.WatcherPool;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.ServerWebSocket;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketVerticle extends AbstractVerticle {
  private static final Logger LOGGER = LoggerFactory.getLogger(WebsocketVerticle.class);
  private ServerProperties serverProperties;
  private TokenHandler tokenHandler;
  private boolean isPhysicalDeploy;

  public WebsocketVerticle(ServerProperties serverProperties, TokenHandler tokenHandler,
      boolean isPhysicalDeploy) {
    this.serverProperties = serverProperties;
    this.tokenHandler = tokenHandler;
    this.isPhysicalDeploy = isPhysicalDeploy;
  }

  @Override
  public void start(Future<Void> startFuture) {
    HttpServerOptions options = HttpServerOptionFactory.buildOptions(serverProperties);
    // Replaces whatever port the shared options factory set with the fresh port.
    options.setPort(serverProperties.getFreshPort());
    HttpServer server = vertx.createHttpServer(options);
    server.websocketHandler((ServerWebSocket ws) -> {
      LOGGER.info("web socket {} create on path {}", ws.remoteAddress(), ws.path());
      // Accepted paths are exactly /configuration/v2/refresh/items, or any path that starts with
      // /v3 and ends with /configuration/refresh/items, e.g. /v3/p1/configuration/refresh/items;
      // every other path is rejected.
      if (!"/configuration/v2/refresh/items".equals(ws.path()) && (!ws.path().startsWith("/v3")
          || !ws.path().endsWith("/configuration/refresh/items"))) {
        ws.reject();
        return;
      }

      QueryStringDecoder queryStringDecoder = new QueryStringDecoder(ws.uri());
      Map<String, List<String>> params = queryStringDecoder.parameters();
      // Only the first value is used later, so ?dimensionsInfo=a&dimensionsInfo=b watches a.
      List<String> dimensionInfo = params.get("dimensionsInfo");

      if (dimensionInfo == null || dimensionInfo.isEmpty()) {
        LOGGER.error("config watch without dimension, reject {}", ws.remoteAddress());
        ws.reject();
        return;
      }
      // Installed before token validation, so a socket closed for a failed or invalid token also
      // triggers unRegister.
      ws.closeHandler(v -> {
        LOGGER.info("web socket {} close", ws.remoteAddress());
        WatcherPool.unRegister(dimensionInfo.get(0), ws, isPhysicalDeploy);
      });

      // The check completes after this handler has returned, so the socket is already accepted and
      // a bad token is handled by closing it rather than rejecting it.
      tokenHandler.tokenValid(ws.headers(), HttpMethod.GET, ws.path(), ws.remoteAddress().host(),
          null).setHandler((AsyncResult<ValidResult> ar) -> {
            if (ar.failed()) {
              LOGGER.error("web socket {} token valid fail", ws.remoteAddress(), ar.cause());
              ws.close();
              return;
            }
            // A null result counts as invalid, the same as any result other than OK.
            if (ar.result() != null && ValidResult.Result.OK.equals(ar.result().getValidResult())) {
              WatcherPool.register(dimensionInfo.get(0), ws, isPhysicalDeploy);
            } else {
              LOGGER.error("web socket {} token invalid", ws.remoteAddress());
              ws.close();
            }
          });
    }).listen((AsyncResult<HttpServer> ar) -> {
      if (ar.failed()) {
        LOGGER.error("websocket listen fail", ar.cause());
        startFuture.fail(ar.cause());
        return;
      }
      // actualPort gives the port actually bound, which matters when the configured port is 0.
      LOGGER.info("websocket listen on {}:{}", options.getHost(), ar.result().actualPort());
      startFuture.complete();
    });

  }
}
