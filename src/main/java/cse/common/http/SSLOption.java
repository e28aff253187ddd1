/*
 * Mutable SSL settings nested inside each client's properties: two switches, four file paths and
 * two string lists. The lists start empty and their setters turn null into a new empty list, so
 * protocols and ciphers can always be iterated without null checks.
 */
package cse.common.http;

import java.util.ArrayList;
import java.util.List;

/**
 * SSL 配置：证书、私钥、口令文件的路径与协议、加密套件
 */
public class SSLOption {
    /**
     * ssl and auth are primitives defaulting to false, so both stay off unless configured.
     */
    private boolean ssl;

    private boolean auth;

    private String ca;

    private String cert;

    private String key;

    private String pwd;

    private List<String> protocols = new ArrayList<>();

    private List<String> ciphers = new ArrayList<>();

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public String getCa() {
        return ca;
    }

    public void setCa(String ca) {
        this.ca = ca;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<String> protocols) {
        // Null becomes a new empty list instead of being stored, keeping the non-null rule the
        // field initializer sets.
        this.protocols = protocols == null ? new ArrayList<>() : protocols;
    }

    public List<String> getCiphers() {
        return ciphers;
    }

    public void setCiphers(List<String> ciphers) {
        this.ciphers = ciphers == null ? new ArrayList<>() : ciphers;
    }
}
