/*
 * Mutable holder that carries etcd connection settings from EtcdAutoConfigure to the
 * EtcdClientProxy constructor. The constructor copies each value once, so later changes to the
 * holder do not reach the proxy.
 */
package cse.common.datastore.etcd;

public class EtcdParams {

    /**
     * Comma-separated endpoint URLs; an https prefix on the first one selects TLS.
     */
    private String entrypointsStr;

    private String certFile;

    /**
     * Path of the PEM private key; its content may be plain PEM or encrypted.
     */
    private String keyFile;

    /**
     * Path of a file that holds the encrypted password; it is used only with a .p12 certificate.
     */
    private String certPwd;

    private String caFile;

    private int deadTime;

    private int idleTime;

    /**
     * Milliseconds between etcd health probes.
     */
    private int checkTime;

    public String getEntrypointsStr() {
        return entrypointsStr;
    }

    public void setEntrypointsStr(String entrypointsStr) {
        this.entrypointsStr = entrypointsStr;
    }

    public String getCertFile() {
        return certFile;
    }

    public void setCertFile(String certFile) {
        this.certFile = certFile;
    }

    public String getCertPwd() {
        return certPwd;
    }

    public void setCertPwd(String certPwd) {
        this.certPwd = certPwd;
    }

    public String getCaFile() {
        return caFile;
    }

    public void setCaFile(String caFile) {
        this.caFile = caFile;
    }

    public int getDeadTime() {
        return deadTime;
    }

    public void setDeadTime(int deadTime) {
        this.deadTime = deadTime;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public int getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(int checkTime) {
        this.checkTime = checkTime;
    }

    public String getKeyFile() {
        return keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }
}
