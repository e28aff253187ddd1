package cse.common.http;

import cse.common.http.options.ClientRequestOptions;
import cse.common.http.options.OptionsBuilder;

import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.RoutingContext;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 转发Client服务
 *
 */
public abstract class ForwordClient extends AbstractClient implements InitializingBean {

    /**
     * Logger instance for us
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ForwordClient.class);

    /**
     * 上下文
     */
    @Autowired
    protected Vertx vertx;

    /**
     * 默认的Body与头处理器<br>
     * 子类需要重写这个还是之间处理
     * 
     * @param context 上下文
     * @param headers 头
     * @param body    请求体
     */
    protected void forwardBodyHandler(RoutingContext context, MultiMap headers, Buffer body) {
        // Upstream headers are copied to the caller's response before ending it. Content-Length
        // was already removed in commonBodyHandler.
        context.response().headers().addAll(headers);

        // 处理大块传输
        if ("chunked".equals(headers.get("Transfer-Encoding"))) {
            // Chunked mode is turned on only when upstream reported chunked transfer encoding.
            context.response().setChunked(true);
        }

        context.response().end(body);
    }

    /**
     * 默认的错误处理器 <br>
     * 子类需要可以重写这个进行自定义处理
     * 
     * @param context 上下文
     * @param error   异常
     */
    protected void forwardErrorHandler(RoutingContext context, ResponseFailException error) {
        response(context, error);
    }

    /**
     * 默认的转发
     * 
     * @param context 当前请求上下文
     * @param url     请求    url
     */
    public void forward(RoutingContext context, String url) {
        // A null port and host are later filled from the client's own defaults in
        // AbstractClient.request.
        forward(context, null, null, url);
    }

    /**
     * 默认的转发，这个主要是对域名解析失败的时候可以使用IP
     * 
     * @param context 当前请求上下文
     * @param host    可为空，传入host（例如网关地址）
     * @param port    可为空，传入port（例如网关地址）
     * @param url     请求的url
     */
    public void forward(RoutingContext context, Integer port, String host, String url) {
        // @formatter:off
        ClientRequestOptions copyOptions = ClientRequestOptions.forwardBuilder()
                .url(url)
                .port(port)
                .host(host)
                .build();
        // @formatter:on

        this.forward(context, copyOptions);
    }

    /**
     * 完显示配置的转发
     * 
     * @param context 当前请求上下文
     * @param options 请求参数
     */
    public void forward(RoutingContext context, ClientRequestOptions options) {
        OptionsBuilder builder = ClientRequestOptions.forwardBuilder().from(options);
        builder.routingContext(context);
        // Defaults fill only the empty slots. The forwarding body handler is skipped if a response
        // handler is set, because that handler bypasses commonBodyHandler.
        if (!options.hasResponseHandler() && !options.hasBodyHeaderHandler()) {
            // 不允许同时配置
            builder.bodyHeaderHandler((b, h) -> this.forwardBodyHandler(context, h, b));
        }

        if (!options.hasErrorHandler()) {
            // 不允许同时配置
            builder.errorHandler(e -> this.forwardErrorHandler(context, e));
        }

        // 发送消息
        this.request(builder.build());
    }

    /**
     * 接口Fail
     * 
     * @param func  回调方法
     * @param cause 抛出的异常
     */
    @Deprecated
    public final void reqFail(Consumer<Throwable> func, Throwable cause) {
        // The log shows the client's default host and port, not the address the request actually
        // used.
        LOGGER.error("request to {}:{} fail", getHttpClientOptions().getDefaultHost(),
                getHttpClientOptions().getDefaultPort(), cause);
        if (func != null) {
            func.accept(cause);
        }
    }

    /**
     * 接口处理出错
     * 
     * @param func  回调方法
     * @param cause 抛出的异常
     */
    @Deprecated
    public final void rspFail(Consumer<Throwable> func, Throwable cause) {
        LOGGER.error("handle response from {}:{} fail", getHttpClientOptions().getDefaultHost(),
                getHttpClientOptions().getDefaultPort(), cause);
        if (func != null) {
            func.accept(cause);
        }
    }
}
