/*
 * Holds per-request state shared by CseHttpClientRequest and its listeners. It keeps a lazily
 * created attribute map and listener list, plus the latest request, response and cause. Each
 * package-private on method stores its value, then calls every listener in registration order with
 * the matching Event and this context.
 */
package cse.common.http;

import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Http request and response context holder.
 *
 */
public class HttpRequestContext {

    /**
     * RRE_REQUEST fires when a response handler is set, REQUEST when the request is ended,
     * RESPONSE when a response arrives, EXCEPTION on failure.
     */
    public enum Event {
        RRE_REQUEST,
        REQUEST,
        RESPONSE,
        EXCEPTION;
    }

    private Map<String, Object> attrs;

    private HttpClientRequest request;

    private HttpClientResponse response;

    protected Throwable cause;

    private List<BiConsumer<HttpRequestContext, Event>> eventAwares;

    /**
     * Instances come from build() or from subclasses.
     */
    protected HttpRequestContext() {
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // Missing keys and contexts with no attributes yet both return null; a stored value of
        // another type fails with ClassCastException at the caller's assignment, not here.
        return attrs != null ? (T) attrs.get(key) : null;
    }

    public HttpRequestContext set(String key, Object value) {
        if (attrs == null) {
            attrs = new HashMap<String, Object>();
        }
        attrs.put(key, value);
        return this;
    }

    public HttpRequestContext addAware(BiConsumer<HttpRequestContext, Event> aware) {
        // Duplicates are kept, so a listener added twice is called twice per event.
        if (eventAwares == null) {
            eventAwares = new LinkedList<>();
        }
        eventAwares.add(aware);
        return this;
    }

    HttpRequestContext preRequest() {  
        if (eventAwares != null) {
            eventAwares.forEach(func -> func.accept(this, Event.RRE_REQUEST));
        }
        return this;
    }

    HttpRequestContext onRequest(HttpClientRequest req) {
        // Stored before notifying, so listeners can read it through getRequest inside their
        // callback.
        this.request = req;
        if (eventAwares != null) {
            eventAwares.forEach(func -> func.accept(this, Event.REQUEST));
        }
        return this;
    }

    HttpRequestContext onResponse(HttpClientResponse rsp) {
        this.response = rsp;
        if (eventAwares != null) {
            eventAwares.forEach(func -> func.accept(this, Event.RESPONSE));
        }
        return this;
    }

    HttpRequestContext onException(Throwable cause) {
        this.cause = cause;
        if (eventAwares != null) {
            eventAwares.forEach(func -> func.accept(this, Event.EXCEPTION));
        }
        return this;
    }

    public HttpClientRequest getRequest() {
        return request;
    }

    public HttpClientResponse getResponse() {
        return response;
    }

    public Throwable getCause() {
        return cause;
    }

    /**
     * Build a new context instance.
     * 
     * @return New context instance.
     */
    public static HttpRequestContext build() {
        return new HttpRequestContext();
    }
}
