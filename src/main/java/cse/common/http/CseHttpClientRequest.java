/*
 * Wraps a Vert.x HttpClientRequest, forwards every call to it, and reports lifecycle points to a
 * shared HttpRequestContext. Setting the response handler fires RRE_REQUEST at once and later
 * RESPONSE, just before the caller's handler runs. Each end variant fires REQUEST before the
 * delegate finishes the request. The exception handler fires EXCEPTION before the caller sees the
 * cause. Listeners added through addEventAware live in the context and only see events fired after
 * they are added, so register them before calling handler or end.
 */
package cse.common.http;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpConnection;
import io.vertx.core.http.HttpFrame;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.http.StreamPriority;

import java.util.function.BiConsumer;

/**
 * Proxy the http client request. Made just for context.
 *
 */
public class CseHttpClientRequest implements HttpClientRequestExt {

    /**
     * Receives every forwarded call; fluent methods return this wrapper rather than the delegate's
     * result, so chained calls keep passing through the hooks below.
     */
    private HttpClientRequest delegate;

    /**
     * Holds the listeners and the last request, response and cause, and is the object each
     * listener receives.
     */
    private HttpRequestContext context;

    /**
     * Construct with an delegate.
     * 
     * @param request
     */
    public CseHttpClientRequest(HttpClientRequest request, HttpRequestContext clientContext) {
        // Neither argument is checked; a null context fails only when the first hook fires.
        this.delegate = request;
        this.context = clientContext;
    }

    @Override
    public HttpClientRequestExt exceptionHandler(Handler<Throwable> handler) {
        // The context is notified first, so the caller's handler can already read the cause
        // through context.getCause().
        delegate.exceptionHandler(cause -> {
            context.onException(cause);
            handler.handle(cause);
        });
        return this;
    }

    @Override
    public HttpClientRequestExt write(Buffer data) {
        delegate.write(data);
        return this;
    }

    @Override
    public HttpClientRequestExt setWriteQueueMaxSize(int maxSize) {
        delegate.setWriteQueueMaxSize(maxSize);
        return this;
    }

    @Override
    public boolean writeQueueFull() {
        return delegate.writeQueueFull();
    }

    @Override
    public HttpClientRequestExt drainHandler(Handler<Void> handler) {
        delegate.drainHandler(handler);
        return this;
    }

    @Override
    public HttpClientRequestExt handler(Handler<HttpClientResponse> handler) {
        // Fires at registration time, not when the request is sent, so RRE_REQUEST comes before
        // REQUEST only if this is called before end.
        context.preRequest();
        delegate.handler(rsp -> {
            // The response is stored before the caller's handler runs, so listeners and the
            // handler see the same object through getResponse.
            context.onResponse(rsp);
            handler.handle(rsp);
        });
        return this;
    }

    @Override
    public HttpClientRequestExt pause() {
        delegate.pause();
        return this;
    }

    @Override
    public HttpClientRequestExt resume() {
        delegate.resume();
        return this;
    }

    @Override
    public HttpClientRequestExt endHandler(Handler<Void> endHandler) {
        delegate.endHandler(endHandler);
        return this;
    }

    @Override
    public HttpClientRequestExt setFollowRedirects(boolean followRedirects) {
        delegate.setFollowRedirects(followRedirects);
        return this;
    }

    @Override
    public HttpClientRequestExt setChunked(boolean chunked) {
        delegate.setChunked(chunked);
        return this;
    }

    @Override
    public boolean isChunked() {
        return delegate.isChunked();
    }

    @Override
    public HttpMethod method() {
        return delegate.method();
    }

    @Override
    public String getRawMethod() {
        return delegate.getRawMethod();
    }

    @Override
    public HttpClientRequestExt setRawMethod(String method) {
        delegate.setRawMethod(method);
        return this;
    }

    @Override
    public String absoluteURI() {
        return delegate.absoluteURI();
    }

    @Override
    public String uri() {
        return delegate.uri();
    }

    @Override
    public String path() {
        return delegate.path();
    }

    @Override
    public String query() {
        return delegate.query();
    }

    @Override
    public HttpClientRequestExt setHost(String host) {
        delegate.setHost(host);
        return this;
    }

    @Override
    public String getHost() {
        return delegate.getHost();
    }

    @Override
    public MultiMap headers() {
        return delegate.headers();
    }

    @Override
    public HttpClientRequestExt putHeader(String name, String value) {
        delegate.putHeader(name, value);
        return this;
    }

    @Override
    public HttpClientRequestExt putHeader(CharSequence name, CharSequence value) {
        delegate.putHeader(name, value);
        return this;
    }

    @Override
    public HttpClientRequestExt putHeader(String name, Iterable<String> values) {
        delegate.putHeader(name, values);
        return this;
    }

    @Override
    public HttpClientRequestExt putHeader(CharSequence name, Iterable<CharSequence> values) {
        delegate.putHeader(name, values);
        return this;
    }

    @Override
    public HttpClientRequestExt write(String chunk) {
        delegate.write(chunk);
        return this;
    }

    @Override
    public HttpClientRequestExt write(String chunk, String enc) {
        delegate.write(chunk, enc);
        return this;
    }

    @Override
    public HttpClientRequestExt continueHandler(Handler<Void> handler) {
        delegate.continueHandler(handler);
        return this;
    }

    @Override
    public HttpClientRequestExt sendHead() {
        delegate.sendHead();
        return this;
    }

    @Override
    public HttpClientRequestExt sendHead(Handler<HttpVersion> completionHandler) {
        delegate.sendHead(completionHandler);
        return this;
    }

    @Override
    public void end(String chunk) {
        // Passes this wrapper, not the delegate, so getRequest on the context returns the wrapper;
        // it runs before the delegate ends, while the request is still open.
        context.onRequest(this);
        delegate.end(chunk);
    }

    @Override
    public void end(String chunk, String enc) {
        context.onRequest(this);
        delegate.end(chunk, enc);
    }

    @Override
    public void end(Buffer chunk) {
        context.onRequest(this);
        delegate.end(chunk);
    }

    @Override
    public void end() {
        context.onRequest(this);
        delegate.end();
    }

    @Override
    public HttpClientRequestExt setTimeout(long timeoutMs) {
        delegate.setTimeout(timeoutMs);
        return this;
    }

    @Override
    public HttpClientRequestExt pushHandler(Handler<HttpClientRequest> handler) {
        delegate.pushHandler(handler);
        return this;
    }

    @Override
    public boolean reset(long code) {
        return delegate.reset(code);
    }

    @Override
    public HttpConnection connection() {
        return delegate.connection();
    }

    @Override
    public HttpClientRequestExt connectionHandler(Handler<HttpConnection> handler) {
        delegate.connectionHandler(handler);
        return this;
    }

    @Override
    public HttpClientRequestExt writeCustomFrame(int type, int flags, Buffer payload) {
        delegate.writeCustomFrame(type, flags, payload);
        return this;
    }

    @Override
    public HttpClientRequestExt addEventAware(BiConsumer<HttpRequestContext, HttpRequestContext.Event> aware) {
        // Stores the listener in the shared context; events that already fired are not replayed to
        // it.
        context.addAware(aware);
        return this;
    }

    /**
     * Returns the base interface type, so chaining addEventAware after this call needs a cast even
     * though this wrapper is returned.
     */
    @Override
    public HttpClientRequest setStreamPriority(StreamPriority streamPriority) {
        delegate.setStreamPriority(streamPriority);
        return this;
    }

    @Override
    public HttpClientRequest fetch(long amount) {
        delegate.fetch(amount);
        return this;
    }

    public StreamPriority getStreamPriority() {
        return delegate.getStreamPriority();
    }

    @Override
    public boolean reset() {
        return delegate.reset();
    }

    @Override
    public int streamId() {
        return delegate.streamId();
    }

    @Override
    public HttpClientRequest writeCustomFrame(HttpFrame frame) {
        delegate.writeCustomFrame(frame);
        return this;
    }
}
