/*
 * Fluent builder that fills one ClientRequestOptions for an outgoing HTTP call or for forwarding
 * an incoming Vert.x request. Setters write straight into the held options object. from() can
 * replace that object, and copy() can swap it for a fresh instance built from it. build() checks
 * the fields its OptionsType needs and hands back that same object. Body and error setters turn
 * Futures into the BiConsumer and Handler callbacks the options carry, so a caller can receive the
 * response body or a ResponseFailException through a Future.
 */
package cse.common.http.options;

import cse.common.http.HttpRequestContext;
import cse.common.http.ResponseFailException;
import cse.common.http.error.ErrorHandler;
import cse.common.https.HttpUtil;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class OptionsBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(OptionsBuilder.class);

    private ClientRequestOptions options = new ClientRequestOptions();

    /**
     * Decides which fields validate() requires and how routingContext() copies from an incoming
     * request.
     */
    private OptionsType type;

    OptionsBuilder(OptionsType type) {
        this.type = type;
    }

    /**
     * Throws NullPointerException when a required field is missing: clientAddress for every type,
     * its URL for FORWARD, and method, URL and headers for REQUEST.
     */
    private void validate() {
        Objects.requireNonNull(options.clientAddress);
        switch (type) {
            case FORWARD:
                Objects.requireNonNull(options.clientAddress.getUrl());
                break;
            case REQUEST:
                Objects.requireNonNull(options.method);
                Objects.requireNonNull(options.clientAddress.getUrl());
                Objects.requireNonNull(options.headers);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the builder's own options instance, not a copy, so later setter calls still change
     * it.
     */
    public ClientRequestOptions build() {
        validate();
        return options;
    }

    /**
     * Adopts the caller's options object and clears its lock flag so it can be edited again; later
     * setters change that object unless copy() is called next.
     */
    public OptionsBuilder from(ClientRequestOptions options) {
        Objects.requireNonNull(options);
        this.options = options;
        this.options.lock.set(false);
        return this;
    }

    /**
     * Swaps in a new ClientRequestOptions made by the copy constructor from the current one, so
     * later setters write to the new object.
     */
    public OptionsBuilder copy() {
        Objects.requireNonNull(options);
        this.options = new ClientRequestOptions(options);
        return this;
    }

    public OptionsBuilder routingContext(RoutingContext context) {
        if (Objects.isNull(context)) {
            return this;
        }
        // FORWARD has no break: it takes method and body from the incoming request, then falls
        // through to the REQUEST steps that copy headers, client address and routing data.
        switch (type) {
            case FORWARD:
                method(context.request().method());
                body(context.getBody());
            case REQUEST:
                headers(context);
                remoteAddress(context.request());
                contextData(context);
                break;
            default:
                break;
        }
        return this;
    }

    public OptionsBuilder method(HttpMethod method) {
        options.method = method;
        return this;
    }

    public OptionsBuilder get() {
        options.method = HttpMethod.GET;
        return this;
    }

    public OptionsBuilder post() {
        options.method = HttpMethod.POST;
        return this;
    }

    public OptionsBuilder put() {
        options.method = HttpMethod.PUT;
        return this;
    }

    public OptionsBuilder delete() {
        options.method = HttpMethod.DELETE;
        return this;
    }

    public OptionsBuilder headers(MultiMap headers) {
        options.headers = headers;
        return this;
    }

    /**
     * Uses the incoming request's own header map object rather than building a new one.
     */
    public OptionsBuilder headers(RoutingContext context) {
        Objects.requireNonNull(context);
        options.headers = context.request().headers();
        return this;
    }

    public OptionsBuilder emptyHeaders() {
        options.headers = MultiMap.caseInsensitiveMultiMap();
        return this;
    }

    /**
     * Creates a case-insensitive map on first use; a null value is ignored, and set() replaces
     * every earlier value for the key.
     */
    public OptionsBuilder putHeader(String key, String value) {
        if (options.headers == null) {
            options.headers = MultiMap.caseInsensitiveMultiMap();
        }
        if (value != null) {
            options.headers.set(key, value);
        }
        return this;
    }

    public OptionsBuilder remoteAddress(String remoteAddress) {
        options.remoteAddress = remoteAddress;
        return this;
    }

    public OptionsBuilder remoteAddress(HttpServerRequest request) {
        Objects.requireNonNull(request);
        options.remoteAddress = HttpUtil.getRemoteAddr(request);
        return this;
    }

    /**
     * Dispatches on runtime type: JSON values are serialised to a Buffer, null leaves the current
     * body unchanged, and any other type throws IllegalArgumentException.
     */
    public OptionsBuilder body(Object body) {
        if (Objects.isNull(body)) {
            return this;
        }
        if (body instanceof String) {
            return body((String) body);
        } else if (body instanceof Buffer) {
            return body((Buffer) body);
        } else if (body instanceof JsonObject) {
            return body(((JsonObject) body).toBuffer());
        } else if (body instanceof JsonArray) {
            return body(((JsonArray) body).toBuffer());
        }
        throw new IllegalArgumentException("request body must be String/JsonObject/JsonArray or Buffer");
    }

    /**
     * A null string keeps the earlier body, whereas body(Buffer) with null clears it.
     */
    public OptionsBuilder body(String body) {
        if (Objects.nonNull(body)) {
            options.body = Buffer.buffer(body);
        }
        return this;
    }

    public OptionsBuilder body(Buffer buffer) {
        options.body = buffer;
        return this;
    }

    public OptionsBuilder contextData(Map<String, Object> contextData) {
        options.contextData = contextData;
        return this;
    }

    public OptionsBuilder contextData(RoutingContext context) {
        if (Objects.nonNull(context)) {
            options.contextData = context.data();
        }
        return this;
    }

    /**
     * Ignores the pair when key or value is null; the map is created lazily as a HashMap, but if
     * it was taken from a RoutingContext the entry goes into that context's data map.
     */
    public OptionsBuilder contextData(String key, Object value) {
        if (Objects.nonNull(key) && Objects.nonNull(value)) {
            if (options.contextData == null) {
                options.contextData = new HashMap<>();
            }
            options.contextData.put(key, value);
        }
        return this;
    }

    /**
     * url, host, port and clientAddress() all modify the options' existing ClientAddress in place.
     */
    public OptionsBuilder url(String url) {
        options.clientAddress.setUrl(url);
        return this;
    }

    public OptionsBuilder host(String host) {
        options.clientAddress.setHost(host);
        return this;
    }

    public OptionsBuilder port(Integer port) {
        options.clientAddress.setPort(port);
        return this;
    }

    public OptionsBuilder clientAddress(ClientAddress address) {
        options.clientAddress.valueFrom(address);
        return this;
    }

    /**
     * Standby addresses are appended in call order; a null one is only logged.
     */
    public OptionsBuilder otherClientAddress(ClientAddress otherAddress) {
        if (otherAddress == null) {
            LOGGER.debug("other client address is null");
            return this;
        }
        if (options.standbys == null) {
            options.standbys = new ArrayList<>();
        }
        options.standbys.add(otherAddress);
        return this;
    }

    public OptionsBuilder otherHost(String host) {
        if (StringUtils.isEmpty(host)) {
            return this;
        }
        return otherClientAddress(new ClientAddress().setHost(host));
    }

    public OptionsBuilder responseHandler(BiConsumer<HttpClientResponse, Buffer> responseHandler) {
        options.responseHandler = responseHandler;
        return this;
    }

    public OptionsBuilder bodyHeaderHandler(BiConsumer<Buffer, MultiMap> bodyHeaderHandler) {
        options.bodyHeaderHandler = bodyHeaderHandler;
        return this;
    }

    /**
     * Wraps the handler so response headers are dropped; it replaces any earlier
     * bodyHeaderHandler, while a null handler leaves that handler as it was.
     */
    public OptionsBuilder bodyHandler(Handler<Buffer> bodyHandler) {
        if (Objects.nonNull(bodyHandler)) {
            options.bodyHeaderHandler = (b, h) -> {
                bodyHandler.handle(b);
            };
        }
        return this;
    }

    public OptionsBuilder bodyHandler(Future<String> future) {
        bodyHandler(future, Buffer::toString);
        return this;
    }

    /**
     * With a null converter the future is completed without a value; a null future registers
     * nothing.
     */
    public <T> OptionsBuilder bodyHandler(Future<T> future, Function<Buffer, T> bodyConverter) {
        if (Objects.nonNull(future)) {
            bodyHandler(buffer -> {
                if (Objects.nonNull(bodyConverter)) {
                    future.complete(bodyConverter.apply(buffer));
                } else {
                    future.complete();
                }
            });
        }
        return this;
    }

    /**
     * Decodes the body text as JSON into targetClass; if decoding fails, the future fails with an
     * error built from status 500, code 500 and the exception message.
     */
    public <T> OptionsBuilder bodyHandler(Future<T> future, Class<T> targetClass) {
        if (Objects.nonNull(future)) {
            bodyHandler(buffer -> {
                try {
                    future.complete(Json.decodeValue(buffer.toString(), targetClass));
                } catch (Exception e) {
                    future.fail(ErrorHandler.onError(500, 500, e.getMessage()));
                }
            });
        }
        return this;
    }

    /**
     * Sets the same handler for request and response failures; calling requestErrorHandler() or
     * responseErrorHandler() afterwards overrides one side.
     */
    public OptionsBuilder errorHandler(Handler<ResponseFailException> errorHandler) {
        options.requestErrorHandler = errorHandler;
        options.responseErrorHandler = errorHandler;
        return this;
    }

    public <T> OptionsBuilder errorHandler(Future<T> future) {
        if (Objects.nonNull(future)) {
            errorHandler(future::fail);
        }
        return this;
    }

    public <T> OptionsBuilder error400Handler(Future<T> future, int errorCode) {
        return errorHandler(future, HttpResponseStatus.BAD_REQUEST.code(), errorCode);
    }

    public <T> OptionsBuilder error500Handler(Future<T> future, int errorCode) {
        return errorHandler(future, HttpResponseStatus.INTERNAL_SERVER_ERROR.code(), errorCode);
    }

    /**
     * An unresolved cause is rewrapped with the given status and error code, for example 400 and
     * the caller's code from error400Handler; a resolved cause reaches the future unchanged.
     */
    public <T> OptionsBuilder errorHandler(Future<T> future, int statusCode, int errorCode) {
        errorHandler(cause -> {
            if (!cause.isResolved()) {
                future.fail(ErrorHandler.onError(statusCode, errorCode, cause.getMessage()));
            } else {
                future.fail(cause);
            }
        });
        return this;
    }

    public OptionsBuilder requestErrorHandler(Handler<ResponseFailException> requestErrorHandler) {
        options.requestErrorHandler = requestErrorHandler;
        return this;
    }

    public OptionsBuilder responseErrorHandler(Handler<ResponseFailException> responseErrorHandler) {
        options.responseErrorHandler = responseErrorHandler;
        return this;
    }

    public OptionsBuilder eventAware(BiConsumer<HttpRequestContext, HttpRequestContext.Event> eventAware) {
        options.eventAware = eventAware;
        return this;
    }

    public OptionsBuilder future(Future<String> future) {
        future(future, Buffer::toString);
        return this;
    }

    /**
     * Routes both outcomes to one future: the converted body completes it, and any request or
     * response failure fails it.
     */
    public <T> OptionsBuilder future(Future<T> future, Function<Buffer, T> bodyConverter) {
        bodyHandler(future, bodyConverter);
        errorHandler(future::fail);
        return this;
    }

    public OptionsBuilder skipErrorMatch() {
        options.skipErrorMatch = true;
        return this;
    }

    public OptionsBuilder skipErrorMatch(boolean skip) {
        options.skipErrorMatch = skip;
        return this;
    }

    /**
     * REQUEST builds a new call; FORWARD also takes method and body from the incoming request.
     */
    public enum OptionsType {
        REQUEST,
        FORWARD,
    }
}
