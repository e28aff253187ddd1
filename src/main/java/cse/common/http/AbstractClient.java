/*
 * Base for Spring-managed HTTP clients built on Vert.x, set up from subclass-supplied
 * ClientProperties when the bean starts. The public request(ClientRequestOptions) builds an
 * ordered list of master and standby addresses, then sends to one address at a time, moving to the
 * next only on network-classified request failures. Each send takes a CseHttpClient from a pool
 * keyed by Vert.x Context, with separate pools for SSL and plain options, and attaches eventAware
 * so metrics tracking and the success/error hooks run on every request. freshClient closes all
 * pooled clients so later requests create new ones.
 */
package cse.common.http;

import cse.common.http.error.CommonErrorManager;
import cse.common.http.error.beans.ErrorType;
import cse.common.http.options.ClientAddress;
import cse.common.http.options.ClientAddressCacheManager;
import cse.common.http.options.ClientRequestOptions;
import cse.common.http.options.OptionsBuilder;
import cse.common.https.CseHeader;
import cse.common.https.HttpUtil;
import cse.common.util.DNSResoleUtil;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

/**
 * <h1>客户端必须以http方法的形式对外提供请求功能</h1>
 */
public abstract class AbstractClient extends AbstractHostHolder implements InitializingBean,
        cse.common.http.error.ErrorHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractClient.class);

    private static final Logger REQUEST_LOGGER = LoggerFactory.getLogger("http-client-request");

    /**
     * Unhandled context exceptions tolerated before that context's client is dropped: counts 1, 2
     * and 3 return early, and the fourth resets the counter and removes the client.
     */
    private static final int TIMES_TO_BREAK = 3;

    /**
     * Limit for skipAddAlarm: counter values 0 to 4 return true, so the first five calls after a
     * success skip the alarm and the sixth does not.
     */
    private static final int CONTINUOUS_ERROR_TIMES = 5;

    /**
     * Shared defaults, replaced in afterPropertiesSet; request paths copy it before setting host
     * and port, while getHost and freshClient read and change its default host directly.
     */
    private HttpClientOptions clientOptions = new HttpClientOptions();

    /**
     * Host from properties, kept even after freshClient rewrites the default host, and sent as the
     * Host header when the caller supplied none.
     */
    private String realHost;

    @Autowired
    private Vertx vertx;

    @Autowired
    @Qualifier("ZipkinMetricMarker")
    private ClientMetricMarker metricMarker;

    @Autowired
    private ClientAddressCacheManager clientAddressCacheManager;

    /**
     * Round-robin counters, read only when a request starts outside any Vert.x context.
     */
    private AtomicInteger nextHttpsIndex = new AtomicInteger();
    private AtomicInteger nextHttpIndex = new AtomicInteger();
    /**
     * One client per Vert.x Context; whether the options enable SSL decides which of the two pools
     * is used.
     */
    private Map<Context, CseHttpClient> httpsClientPool = new ConcurrentHashMap<>();
    private Map<Context, CseHttpClient> httpClientPool = new ConcurrentHashMap<>();
    /**
     * Counts unhandled exceptions across all contexts of one pool, not per context.
     */
    private AtomicInteger httpsUnHandledTimes = new AtomicInteger(0);
    private AtomicInteger httpUnHandledTimes = new AtomicInteger(0);

    /**
     * Attached to every request. REQUEST starts a tracker and stores it under METRIC_TRACKER;
     * RESPONSE and EXCEPTION read it back, so REQUEST must have fired first for the same context.
     * A non-success status goes to onException as a ResponseFailException, yet the tracker is
     * still completed with the response.
     */
    private BiConsumer<HttpRequestContext, HttpRequestContext.Event> eventAware = (ctx, event) -> {
        switch (event) {
            case REQUEST:
                ClientTracker<HttpClientResponse> tracker = metricMarker.start(ctx);
                ctx.set(HttpUtil.METRIC_TRACKER, tracker);
                break;
            case RESPONSE:
                if (HttpUtil.succeeded(ctx.getResponse().statusCode())) {
                    LOGGER.debug("handle response from {} success", ctx.getRequest().absoluteURI());
                    success();
                } else {
                    LOGGER.debug("handle response from {} cause an exception", ctx.getRequest().absoluteURI());
                    onException(new ResponseFailException(ctx.getResponse().statusMessage(), ctx.getResponse().statusCode()), ctx);
                }
                ClientTracker<HttpClientResponse> responseTracker = ctx.get(HttpUtil.METRIC_TRACKER);
                responseTracker.complete(ctx.getResponse(), null);
                break;
            case EXCEPTION:
                onException(ctx.getCause(), ctx);
                ClientTracker<HttpClientResponse> exceptionTracker = ctx.get(HttpUtil.METRIC_TRACKER);
                exceptionTracker.complete(null, ctx.getCause());
                break;
            default:
                break;
        }
    };

    /**
     * 获取clientOptions
     *
     * @return http客户端配置
     */
    protected HttpClientOptions getHttpClientOptions() {
        // Returns the shared instance itself, so changes made through it affect every later
        // request and client creation.
        return clientOptions;
    }

    /**
     * 获取clientOptions
     * <br>
     * 与getHttpClientOptions不同，该方法复制默认配置并设置目标主机与端口
     *
     * @param host 目标主机
     * @param port 目标端口
     * @return http客户端配置
     */
    protected HttpClientOptions getHttpClientOptions(String host, int port) {
        // Copied so a per-request host and port never alter the shared defaults.
        HttpClientOptions otherClientOptions = new HttpClientOptions(clientOptions);
        otherClientOptions
                .setDefaultHost(host)
                .setDefaultPort(port);
        return otherClientOptions;
    }

    protected HttpClientOptions getHttpClientOptions(String host, int port, String scheme) {
        HttpClientOptions otherClientOptions = new HttpClientOptions(clientOptions);
        otherClientOptions
                .setDefaultHost(host)
                .setDefaultPort(port);
        // Only scheme "http", in any case, turns off SSL and ALPN and resets the protocol version,
        // which also sends the client to the plain pool; null or any other scheme keeps the SSL
        // setting of the defaults.
        if (scheme != null && scheme.toLowerCase().equals("http")) {
            otherClientOptions.setSsl(false);
            otherClientOptions.setUseAlpn(false);
            otherClientOptions.setProtocolVersion(HttpClientOptions.DEFAULT_PROTOCOL_VERSION);
        }
        return otherClientOptions;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // realHost is captured from the configured host before the options are built; the client
        // is then registered under that same host.
        ClientProperties properties = getClientProperties();
        realHost = properties.getHost();
        clientOptions = HttpClientOptionFactory.buildOptions(properties);
        if (!properties.isHostResolvable()) {
            disableHostResolved();
        }
        HostManage.getInstance().register(properties.getHost(), this);
    }

    public abstract ClientProperties getClientProperties();

    private HttpClientRequestExt request(HttpMethod method, int port, String host, String uri, String scheme) {
        // The only overload used by the address-list path; the copied options carry the
        // scheme-dependent SSL choice.
        return client(getHttpClientOptions(host, port, scheme)).request(method, port, host, uri).addEventAware(eventAware);
    }

    private HttpClientRequestExt request(HttpMethod method, String uri) {
        // Uses the shared defaults uncopied, so the pool and client are chosen from their SSL
        // flag.
        return client(getHttpClientOptions()).request(method, uri).addEventAware(eventAware);
    }

    private HttpClientRequestExt request(HttpMethod method, String uri, Handler<HttpClientResponse> responseHandler) {
        return client(getHttpClientOptions()).request(method, uri, responseHandler).addEventAware(eventAware);
    }

    private HttpClientRequestExt request(HttpMethod method, int port, String host, String uri,
            Handler<HttpClientResponse> responseHandler) {
        return client(getHttpClientOptions(host, port))
                .request(method, port, host, uri, responseHandler).addEventAware(eventAware);
    }

    /**
     * Fills the master address in place: missing host becomes the current default host, missing
     * port the configured port. Standbys then inherit any missing port, scheme or url from the
     * master, e.g. a standby with only a host and a master at port 8443 with url /v1 gets 8443 and
     * /v1. The full list goes through the cache manager's sort before the first attempt.
     */
    public void request(ClientRequestOptions options) {
        LinkedList<ClientAddress> addressList = new LinkedList<>();
        ClientAddress master = options.getClientAddress();
        if (!options.hasHost()) {
            master.setHost(getHost());
        }
        if (!options.hasPort()) {
            master.setPort(getClientProperties().getPort());
        }
        addressList.addFirst(options.getClientAddress());
        if (options.hasStandbys()) {
            List<ClientAddress> standbys = options.getStandbys();
            standbys.forEach(standby -> {
                if (!ClientAddress.hasPort(standby)) {
                    standby.setPort(master.getPort());
                }
                if (!ClientAddress.hasScheme(standby)) {
                    standby.setScheme(master.getScheme());
                }
                if (!ClientAddress.hasUrl(standby)) {
                    standby.setUrl(master.getUrl());
                }
            });
            addressList.addAll(standbys);
        }
        clientAddressCacheManager.sort(addressList);
        request(options, addressList);
    }

    /**
     * Consumes the shared list with removeFirst, so each address is tried at most once. While
     * others remain, the error handler is wrapped: a cause whose inner cause classifies as Network
     * marks this address unhealthy and retries with the next; anything else goes to the original
     * handler. The last address keeps the original handler.
     */
    private void request(ClientRequestOptions options, LinkedList<ClientAddress> addressList) {
        ClientAddress clientAddress = addressList.removeFirst();
        Handler<ResponseFailException> originRequestExceptionHandler = options.getRequestErrorHandler();
        if (addressList.peekFirst() != null) {
            OptionsBuilder builder = ClientRequestOptions.builder().from(options);
            builder.requestErrorHandler(cause -> {
                if (cause != null && ErrorType.Network.equals(CommonErrorManager.classify(cause.getCause()))) {
                    LOGGER.error("request to {}:{}{} failed, try next address, cause: {}", clientAddress.getHost(),
                            clientAddress.getPort(), clientAddress.getUrl(), cause.getMessage());
                    clientAddressCacheManager.cacheUnhealthyAddress(clientAddress);
                    // Restoring the original handler lets the retry wrap it afresh instead of
                    // nesting wrappers.
                    ClientRequestOptions retryOptions = builder.copy().requestErrorHandler(originRequestExceptionHandler).build();
                    request(retryOptions, addressList);
                } else {
                    originRequestExceptionHandler.handle(cause);
                }
            });
        }
        // Sent at once; any retry happens later from inside the error handler.
        request(options, clientAddress);
    }

    private void request(ClientRequestOptions options, ClientAddress clientAddress) {
        HttpClientRequestExt requestExt = request(options.getMethod(), clientAddress.getPort(), clientAddress.getHost(),
                clientAddress.getUrl(), clientAddress.getScheme());
        // Only when context data is present: a caller-supplied eventAware replaces the default
        // one, which copies the span context and the engine and domain headers into the request
        // context at RRE_REQUEST.
        if (options.hasContextData()) {
            if (options.hasEventAware()) {
                requestExt.addEventAware(options.getEventAware());
            } else {
                requestExt.addEventAware((ctx, event) -> {
                    if (event == HttpRequestContext.Event.RRE_REQUEST) {
                        ctx.set(HttpUtil.METRIC_SPAN_CONTEXT,
                                options.getContextData().get(HttpUtil.METRIC_SPAN_CONTEXT));
                        ctx.set(CseHeader.ENGINE_ID.key(), options.getHeaders().get(CseHeader.ENGINE_ID.key()));
                        ctx.set(CseHeader.DOMAIN_NAME.key(), options.getHeaders().get(CseHeader.DOMAIN_NAME.key()));
                    }
                });
            }
        }
        HttpClientRequest request = requestExt.setChunked(true)
                .exceptionHandler(cause -> {
                    if (options.isPrintException()) {
                        LOGGER.error("Call {} {}: has request exception",
                                requestExt.getRawMethod(), requestExt.absoluteURI(), cause);
                    }
                    if (options.hasRequestErrorHandler()) {
                        // The options' lock lets only the first request exception reach the error
                        // handler; later ones are only logged at debug.
                        if (!options.getLock().getAndSet(true)) {
                            options.getRequestErrorHandler().handle(matchThrowable(cause, options.isSkipErrorMatch()));
                        } else {
                            LOGGER.debug("exceptionHandler is running, ignored error: {}",
                                    cause.getCause() == null ? cause.getMessage() : cause.getCause().getMessage());
                        }
                    }
                });
        // Caller headers are copied, then Content-Length and the identity headers are stripped,
        // and only then does the subclass hook run, so headers the hook adds survive.
        request.headers().addAll(options.getHeaders());
        cleanUselessHeaders(request);
        requestHeadersHandler(options, request.headers());
        if (!request.headers().contains("Host")) {
            request.headers().add("Host", realHost);
        }
        // Response exceptions use the response error handler without the lock. The body handler
        // marks the address healthy for any status, then uses the caller's handler or
        // commonBodyHandler.
        request.handler(response -> {
            response.exceptionHandler(cause -> {
                if (options.isPrintException()) {
                    LOGGER.error("Call {} {} has response exception",
                            requestExt.getRawMethod(), requestExt.absoluteURI(), cause);
                }
                if (options.hasResponseErrorHandler()) {
                    options.getResponseErrorHandler().handle(matchThrowable(cause, options.isSkipErrorMatch()));
                }
            }).bodyHandler(buffer -> {
                // metric should only mark health when client handling the response body,not its own status code.
                clientAddressCacheManager.notifyHealthy(clientAddress);
                if (!options.hasResponseHandler()) {
                    commonBodyHandler(options, response, buffer);
                    return;
                }
                options.getResponseHandler().accept(response, buffer);
            });
        });
        // A read timeout of zero or less leaves the timeout unset.
        if (getClientProperties().getReadTimeout() > 0) {
            request.setTimeout(getClientProperties().getReadTimeout());
        }
        String appCode = getClientProperties().getAppCode();
        if (!StringUtils.isEmpty(appCode)) {
            request.putHeader("X-Apig-AppCode", appCode);
            request.putHeader("X-CloudFrontEnd-Key", appCode);
        }
        // Content-Type defaults to application/json only when a body is sent and the header is
        // absent.
        if (options.hasBody()) {
            if (!request.headers().contains("Content-Type")) {
                request.putHeader("Content-Type", "application/json");
            }
            request.end(options.getBody());
        } else {
            request.end();
        }
    }

    private void cleanUselessHeaders(HttpClientRequest request) {
        request.headers().remove("Content-Length")
                .remove(CseHeader.ENGINE_ID.key())
                .remove(CseHeader.DOMAIN_ID.key())
                .remove(CseHeader.PROJECT_ID.key())
                .remove(CseHeader.PROJECT_NAME.key())
                .remove(CseHeader.USER_ID.key())
                .remove(CseHeader.USER_NAME.key())
                .remove(CseHeader.USER_ROLES.key());
    }

    /**
     * Hook for subclasses, empty here; it sees headers after cleaning and before Host, app code
     * and Content-Type are set.
     */
    protected void requestHeadersHandler(ClientRequestOptions options, MultiMap headers) {
    }

    /**
     * On success the body header handler receives the body and the response headers with
     * Content-Length removed. On failure the error handler receives a ResponseFailException
     * carrying the body text, or no message when the body is null or empty; without an error
     * handler only a warning is logged.
     */
    protected void commonBodyHandler(ClientRequestOptions options, HttpClientResponse response, Buffer buffer) {
        if (HttpUtil.succeeded(response.statusCode())) {
            if (options.hasBodyHeaderHandler()) {
                options
                        .getBodyHeaderHandler()
                        .accept(buffer, response.headers().remove("Content-Length"));
            }
        } else {
            if (options.hasErrorHandler()) {
                Handler<ResponseFailException> errorHandler = options.getErrorHandler();
                Throwable cause;
                if (buffer != null && buffer.length() > 0) {
                    cause = new ResponseFailException(buffer.toString(), response.statusCode());
                } else {
                    cause = new ResponseFailException((ResponseFailException) null, response.statusCode());
                }
                errorHandler.handle(matchThrowable(cause, options.isSkipErrorMatch()));
            } else {
                LOGGER.warn("request {} for client {} is missing error handler", options.getUrl(),
                        getClass().getSimpleName());
            }
        }
    }

    private void success() {
        continuousError = 0;
        onSuccess();
    }

    /**
     * 连续连接失败次数
     */
    private int continuousError = 0;

    /**
     * Post-increment: the check uses the value before counting, so it reads 0 to 4 on the first
     * five calls after success.
     */
    protected boolean skipAddAlarm() {
        return continuousError++ < CONTINUOUS_ERROR_TIMES;
    }

    protected void onSuccess() {
    }

    protected void onException(Throwable cause) {
    }

    /**
     * eventAware calls this form; the default drops the context and delegates to the one-argument
     * hook.
     */
    protected void onException(Throwable cause, HttpRequestContext httpRequestContext) {
        onException(cause);
    }

    /**
     * Options only shape a client when one is created; an existing pooled client is reused as it
     * is. Outside Vert.x, an empty pool gets one client on a new context, then picks round-robin;
     * e.g. after the counter overflows to Integer.MIN_VALUE with three clients, the remainder -2
     * becomes index 1.
     */
    private CseHttpClient client(HttpClientOptions options) {
        Context context = Vertx.currentContext();
        Map<Context, CseHttpClient> clientPool;
        AtomicInteger nextIndex;
        AtomicInteger unHandledTimes;
        if (options.isSsl()) {
            clientPool = httpsClientPool;
            nextIndex = nextHttpsIndex;
            unHandledTimes = httpsUnHandledTimes;
        } else {
            clientPool = httpClientPool;
            nextIndex = nextHttpIndex;
            unHandledTimes = httpUnHandledTimes;
        }

        if (context == null) {
            // 外围线程的IO请求
            // 客户端池为空时创建一个客户端
            if (clientPool.size() == 0) {
                LOGGER.info("Client pool is empty, create a new client!");
                clientPool.put(vertx.getOrCreateContext(), new CseHttpClient(vertx.createHttpClient(options)));
            }
            // 轮训取客户端
            int idx = nextIndex.incrementAndGet() % clientPool.size();
            if (idx < 0) {
                idx += clientPool.size();
            }
            LOGGER.info("From not vertx thread, round choose one from pool size! poolSize: {}, index: {}", clientPool.size(), idx);
            // Index refers to the map's current iteration order, which can change as clients are
            // added or removed.
            return clientPool.values().toArray(new CseHttpClient[0])[idx];
        }

        // 针对当前线程的HttpClient做异常处理
        context.exceptionHandler(t -> {
            // Registered on every call within a context; once the shared count passes the limit,
            // it resets and this context's client is removed and closed, so the next request here
            // creates a new one.
            if (unHandledTimes.incrementAndGet() <= TIMES_TO_BREAK)
                return;
            // 在异常时清除错误抛出的Context,如果后续访问再次发生异常则继续剔除
            unHandledTimes.set(0);
            CseHttpClient client = clientPool.remove(context);
            if (client != null) {
                LOGGER.info("unhandled exception. remove httpClient {}", client);
                client.close();
            }
        });
        // Creates at most one client per context; later calls return it whatever options they
        // pass.
        return clientPool.computeIfAbsent(context,
                k -> {
                    LOGGER.info("Create a new httpClient {}:{}, {}/ {} - {}",
                            options.getDefaultHost(),
                            options.getDefaultPort(),
                            context.toString(),
                            options.isSsl(),
                            options.getProtocolVersion());
                    return new CseHttpClient(vertx.createHttpClient(options));
                });
    }

    /**
     * When host resolution is on, the default host becomes the cluster IP derived from the given
     * IP; both pools are then emptied so clients are rebuilt lazily with the new defaults.
     */
    @Override
    public void freshClient(String ip) {
        if (isHostResolvable())
            getHttpClientOptions().setDefaultHost(DNSResoleUtil.host2ClusterIP(ip));
        clearClient(httpsClientPool);
        clearClient(httpClientPool);
    }

    private void clearClient(Map<Context, CseHttpClient> clientMap) {
        // Each entry is removed before its client is closed, so no request can pick a closing
        // client from the map.
        Iterator<Map.Entry<Context, CseHttpClient>> it = clientMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Context, CseHttpClient> entry = it.next();
            CseHttpClient client = entry.getValue();
            LOGGER.info("remove httpClient {}", entry.getKey());
            it.remove();
            client.close();
        }
    }

    @Override
    public String getHost() {
        // The current default host, which freshClient may have replaced with a cluster IP.
        return getHttpClientOptions().getDefaultHost();
    }
}
