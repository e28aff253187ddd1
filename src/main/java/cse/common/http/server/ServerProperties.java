/*
 * Holds server settings that Spring Boot binds from configuration keys under the cse.server prefix
 * and registers as a component. Binding calls the setters after construction, so idleTimeout,
 * ssloption and sessiontimeout keep their initial values when no matching key is set, while the
 * other fields stay null or zero.
 */
package cse.common.http.server;

import cse.common.http.SSLOption;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "cse.server")
public class ServerProperties {
  /**
   * 30 * 60 * 1000 = 1,800,000 milliseconds, which fits in int arithmetic before widening to long.
   */
  private static final long SESSIONTIMEOUT = 30 * 60 * 1000; // 30min
  public static final int DEFAULT_IDLE_TIMEOUT = 60;
  private String host;
  private int port;
  private String protocol;
  private int freshPort;
  private String authmode;
  private int idleTimeout = DEFAULT_IDLE_TIMEOUT;

  /**
   * Starts as a fresh SSLOption so getSsloption returns an object even when no SSL keys are
   * configured.
   */
  private SSLOption ssloption = new SSLOption();

  private long sessiontimeout = SESSIONTIMEOUT;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public SSLOption getSsloption() {
    return ssloption;
  }

  public void setSsloption(SSLOption ssloption) {
    this.ssloption = ssloption;
  }

  public long getSessiontimeout() {
    return sessiontimeout;
  }

  public void setSessiontimeout(long sessiontimeout) {
    this.sessiontimeout = sessiontimeout;
  }

  public int getFreshPort() {
    return freshPort;
  }

  public void setFreshPort(int freshPort) {
    this.freshPort = freshPort;
  }

  public int getIdleTimeout() {
    return idleTimeout;
  }

  public void setIdleTimeout(int idleTimeout) {
    this.idleTimeout = idleTimeout;
  }

  public String getAuthmode() {
    return authmode;
  }

  public void setAuthmode(String authmode) {
    this.authmode = authmode;
  }

  public String getProtocol() {
    return this.protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }
}
