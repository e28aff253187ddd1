/*
 * Mutable host, port, path and scheme for an HTTP target, parsed from a string or URI and merged
 * field by field from other addresses. A null field means unset, and so does a port of -1.
 * isCompleted reports whether all four are set, and clientAddressKey gives the string used to
 * cache the address at a chosen granularity.
 */
package cse.common.http.options;

import cse.common.util.ParameterUtil;

import java.net.URI;

import org.springframework.util.StringUtils;

public class ClientAddress {
  public static final int UNKNOWN_PORT = -1;

  private String host = null;

  private Integer port = null;

  private String url = null;

  private String scheme = null;

  public static ClientAddress create(String targetAddress) throws IllegalArgumentException {
    if (StringUtils.isEmpty(targetAddress)) {
      return null;
    }

    if (!targetAddress.contains("://")) {
      targetAddress = "unknown://" + targetAddress;
    }

    return fromURI(URI.create(targetAddress));
  }

  public static ClientAddress fromURI(URI uri) {
    ClientAddress address = new ClientAddress();

    if (!StringUtils.isEmpty(uri.getHost())) {
      address.host = uri.getHost();
    }

    address.scheme = uri.getScheme();

    if (uri.getPort() != UNKNOWN_PORT) {
      address.port = uri.getPort();
    }

    // The url keeps the path and, when a query exists, joins it to the path through
    // ParameterUtil.combine with ?.
    if (!StringUtils.isEmpty(uri.getPath())) {
      if (StringUtils.isEmpty(uri.getQuery())) {
        address.url = uri.getPath();
      } else {
        address.url = ParameterUtil.combine("?", uri.getPath(), uri.getQuery());
      }
    }

    return address;
  }

  public static boolean hasHost(ClientAddress address) {
    return !StringUtils.isEmpty(address.getHost());
  }

  public static boolean hasPort(ClientAddress address) {
    return address.getPort() != null && address.getPort() != UNKNOWN_PORT;
  }

  public static boolean hasUrl(ClientAddress address) {
    return !StringUtils.isEmpty(address.getUrl());
  }

  public static boolean hasScheme(ClientAddress address) {
    return !StringUtils.isEmpty(address.getScheme());
  }

  /**
   * Copies only the fields that are set on other, so unset ones leave this address unchanged;
   * returns this for chaining.
   */
  public ClientAddress valueFrom(ClientAddress other) {
    if (!StringUtils.isEmpty(other.getHost())) {
      this.host = other.getHost();
    }

    if (other.getPort() != null && other.getPort() != UNKNOWN_PORT) {
      this.port = other.getPort();
    }

    if (!StringUtils.isEmpty(other.getUrl())) {
      this.url = other.getUrl();
    }

    if (!StringUtils.isEmpty(other.getScheme())) {
      this.scheme = other.scheme;
    }

    return this;
  }

  public boolean isCompleted() {
    return !StringUtils.isEmpty(host)
        && port != null
        && port != UNKNOWN_PORT
        && !StringUtils.isEmpty(url)
        && !StringUtils.isEmpty(scheme);
  }

  public String getUrl() {
    return url;
  }

  public ClientAddress setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getHost() {
    return host;
  }

  public ClientAddress setHost(String host) {
    this.host = host;
    return this;
  }

  public Integer getPort() {
    return port;
  }

  public ClientAddress setPort(Integer port) {
    this.port = port;
    return this;
  }

  public String getScheme() {
    return scheme;
  }

  public ClientAddress setScheme(String scheme) {
    this.scheme = scheme;
    return this;
  }

  @Override
  public String toString() {
    // An unset port prints as null, because %d renders a null argument as null.
    return String.format("%s:%d%s", host, port, url);
  }

  /**
   * HOST keys by host alone, ENDPOINT by host and port, and any other dimension by host, port and
   * url.
   */
  public String clientAddressKey(ClientAddressCacheDimension dimension) {
    switch (dimension) {
      case HOST:
        return host;
      case ENDPOINT:
        return String.format("%s:%d", host, port);
      default:
        return toString();
    }
  }
}
