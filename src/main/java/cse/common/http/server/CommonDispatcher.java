/*
 * Registers catch-all body reading and JSON error responses on the router, ahead of dispatchers
 * with a higher order, since its own order is Dispatcher.INTERCEPTOR.
 */
package cse.common.http.server;

import cse.common.http.error.ErrorHandler;
import cse.common.https.HttpUtil;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CommonDispatcher implements Dispatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonDispatcher.class);

    /**
     * Largest request body accepted: 2 × 1024 × 1024 = 2097152 bytes.
     */
    public static final int MAX_BODY_SIZE = 2 * 1024 * 1024;

    private static final int INTERNAL_ERROR = 500;

    @Override
    public int order() {
        return Dispatcher.INTERCEPTOR;
    }

    @Override
    public void init(Router router) {
        BodyHandler bodyHandler = BodyHandler.create()
                .setDeleteUploadedFilesOnEnd(true)
                .setBodyLimit(MAX_BODY_SIZE);
        router.route().handler(ctx -> {
            // A request that has already been fully read has no body left to collect, so it skips
            // BodyHandler and goes straight on.
            if (ctx.request().isEnded()) {
                ctx.next();
            } else {
                bodyHandler.handle(ctx);
            }
        }).failureHandler(context -> {
            LOGGER.error("handle {} {} fail",
                    context.request().method(),
                    context.normalisedPath(),
                    context.failure());

            // Nothing more can be written once a handler has ended the response.
            if (context.response().ended()) {
                return;
            }

            HttpServerResponse rsp = context.response();
            int status = rsp.getStatusCode();
            // A failure can leave the status at a success value such as the default 200. That
            // value is replaced by the status passed to fail(), or by 500 when none was given. For
            // example, ctx.fail(404) with no exception yields status 404, message Not Found and
            // error code 404.
            if (HttpUtil.succeeded(status)) {
                status = context.statusCode() > 0 ? context.statusCode() : INTERNAL_ERROR;
                context.response().setStatusCode(status);
            }
            String message =
                    context.failure() == null || context.failure().getMessage() == null ?
                            HttpResponseStatus.valueOf(status).reasonPhrase()
                            : context.failure().getMessage();

            rsp.putHeader("Content-Type", "application/json");
            // A handler can store a custom code under errorCode in the context; otherwise the HTTP
            // status doubles as the error code.
            int errorCode = context.get("errorCode") == null ?
                    status :
                    (Integer) context.get("errorCode");
            rsp.end(ErrorHandler.onError(status, errorCode, message));
        });
        // 未匹配任何路由的请求也以JSON错误应答
        router.route().last().handler(ctx -> ctx.fail(HttpResponseStatus.NOT_FOUND.code()));
    }
}
