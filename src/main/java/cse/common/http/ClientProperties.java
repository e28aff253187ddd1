/*
 * Mutable settings bean for one outbound HTTP client, filled by Spring binding through its
 * setters. Any property the configuration omits keeps the default written on its field. The nested
 * SSL settings start non-null, and the setter swaps a null for an empty instance, so readers can
 * chain into them without checks.
 */
package cse.common.http;

/**
 * 客户端配置，由各客户端的 @ConfigurationProperties 绑定（alarm、iam、iam-proxy、cse-proxy、pdp-endpoint、eps-endpoint、aom、audit）
 */
public class ClientProperties {
    private String host;

    private int port;

    private String protocol;

    private int maxPoolSize = 10;

    private int idleTimeout = 60;

    private int connectTimeout = 5000;

    /**
     * The only timeout typed as long, so it alone may be bound beyond the int range.
     */
    private long readTimeout = 30000;

    private boolean hostResolvable = true;

    private String appCode;

    private String forward;

    /**
     * Starts as an empty SSLOption so binding nested ssl keys never meets a null parent.
     */
    private SSLOption ssloption = new SSLOption();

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

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public boolean isHostResolvable() {
        return hostResolvable;
    }

    public void setHostResolvable(boolean hostResolvable) {
        this.hostResolvable = hostResolvable;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getForward() {
        return forward;
    }

    public void setForward(String forward) {
        this.forward = forward;
    }

    public SSLOption getSsloption() {
        return ssloption;
    }

    public void setSsloption(SSLOption ssloption) {
        // Replaces null with a fresh SSLOption so getSsloption().isSsl() needs no null check; a
        // fresh one reads ssl and auth as false and has empty lists.
        this.ssloption = ssloption == null ? new SSLOption() : ssloption;
    }
}
