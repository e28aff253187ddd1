/*
 * Holds the settings for one outgoing HTTP request: method, headers, target and standby addresses,
 * body, response and error callbacks, context data and an event listener. The fields are
 * package-private and filled through OptionsBuilder, which builder and forwardBuilder create in
 * request or forward mode. A copy gets its own headers, address, standby list and lock flag, but
 * shares callbacks, body and context data with its source.
 */
package cse.common.http.options;

import cse.common.http.HttpRequestContext;
import cse.common.http.ResponseFailException;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public final class ClientRequestOptions {
  HttpMethod method;

  MultiMap headers;

  ClientAddress clientAddress = new ClientAddress();

  List<ClientAddress> standbys;

  BiConsumer<HttpClientResponse, Buffer> responseHandler;

  BiConsumer<Buffer, MultiMap> bodyHeaderHandler;

  Handler<ResponseFailException> requestErrorHandler;

  Handler<ResponseFailException> responseErrorHandler;

  String remoteAddress;

  Buffer body;

  Map<String, Object> contextData;

  BiConsumer<HttpRequestContext, HttpRequestContext.Event> eventAware;

  boolean skipErrorMatch = false;

  boolean printException = true;

  /**
   * Handed out by getLock; each copy gets a fresh flag set to false instead of sharing the
   * source's.
   */
  AtomicBoolean lock = new AtomicBoolean(false);

  ClientRequestOptions() {}

  ClientRequestOptions(ClientRequestOptions other) {
    this.method = other.method;
    // Headers go into a new case-insensitive map, so later header changes on the copy do not reach
    // the source.
    this.headers = other.headers == null ? null : MultiMap.caseInsensitiveMultiMap().addAll(other.headers);
    // A new ClientAddress that takes only the fields set on the source address.
    this.clientAddress = new ClientAddress().valueFrom(other.clientAddress);
    // The list is new but holds the same ClientAddress objects, so changing a standby's fields
    // affects both copies.
    this.standbys = other.standbys == null ? null : new ArrayList<>(other.standbys);
    this.responseHandler = other.responseHandler;
    this.bodyHeaderHandler = other.bodyHeaderHandler;
    this.requestErrorHandler = other.requestErrorHandler;
    this.responseErrorHandler = other.responseErrorHandler;
    this.remoteAddress = other.remoteAddress;
    this.body = other.body;
    this.contextData = other.contextData;
    this.eventAware = other.eventAware;
    this.skipErrorMatch = other.skipErrorMatch;
    this.printException = other.printException;
    this.lock = new AtomicBoolean(false);
  }

  public static OptionsBuilder builder() {
    return new OptionsBuilder(OptionsBuilder.OptionsType.REQUEST);
  }

  public static OptionsBuilder forwardBuilder() {
    return new OptionsBuilder(OptionsBuilder.OptionsType.FORWARD);
  }

  public AtomicBoolean getLock() {
    return lock;
  }

  public HttpMethod getMethod() {
    return method;
  }

  public MultiMap getHeaders() {
    return headers;
  }

  public boolean hasHost() {
    return ClientAddress.hasHost(clientAddress);
  }

  public String getHost() {
    return clientAddress.getHost();
  }

  public boolean hasPort() {
    return ClientAddress.hasPort(clientAddress);
  }

  /**
   * Unboxes the port, so call hasPort first: with no port set this throws NullPointerException.
   */
  public int getPort() {
    return clientAddress.getPort();
  }

  public boolean hasUrl() {
    return ClientAddress.hasUrl(clientAddress);
  }

  public String getUrl() {
    return clientAddress.getUrl();
  }

  /**
   * The field starts as an empty address, so this is false only after it has been set to null.
   */
  public boolean hasClientAddress() {
    return clientAddress != null;
  }

  public ClientAddress getClientAddress() {
    return clientAddress;
  }

  /**
   * A null list and an empty list both mean no standbys.
   */
  public boolean hasStandbys() {
    return !CollectionUtils.isEmpty(standbys);
  }

  public List<ClientAddress> getStandbys() {
    return standbys;
  }

  public boolean hasRemoteAddress() {
    return !StringUtils.isEmpty(remoteAddress);
  }

  public String getRemoteAddress() {
    return remoteAddress;
  }

  public Buffer getBody() {
    return body;
  }

  /**
   * An empty buffer counts as no body.
   */
  public boolean hasBody() {
    return body != null && body.length() > 0;
  }

  public boolean hasContextData() {
    return contextData != null;
  }

  public Map<String, Object> getContextData() {
    return contextData;
  }

  public boolean hasResponseHandler() {
    return responseHandler != null;
  }

  public BiConsumer<HttpClientResponse, Buffer> getResponseHandler() {
    return responseHandler;
  }

  public boolean hasBodyHeaderHandler() {
    return bodyHeaderHandler != null;
  }

  public BiConsumer<Buffer, MultiMap> getBodyHeaderHandler() {
    return bodyHeaderHandler;
  }

  public boolean hasErrorHandler() {
    return hasRequestErrorHandler() || hasResponseErrorHandler();
  }

  /**
   * The response error handler wins when both are set; otherwise this returns the request handler,
   * which may be null.
   */
  public Handler<ResponseFailException> getErrorHandler() {
    if (hasResponseErrorHandler()) {
      return responseErrorHandler;
    }

    return requestErrorHandler;
  }

  public boolean hasRequestErrorHandler() {
    return requestErrorHandler != null;
  }

  public Handler<ResponseFailException> getRequestErrorHandler() {
    return requestErrorHandler;
  }

  public boolean hasResponseErrorHandler() {
    return responseErrorHandler != null;
  }

  public Handler<ResponseFailException> getResponseErrorHandler() {
    return responseErrorHandler;
  }

  public boolean hasEventAware() {
    return eventAware != null;
  }

  public BiConsumer<HttpRequestContext, HttpRequestContext.Event> getEventAware() {
    return eventAware;
  }

  public boolean isPrintException() {
    return printException;
  }

  public boolean isSkipErrorMatch() {
    return skipErrorMatch;
  }
}
