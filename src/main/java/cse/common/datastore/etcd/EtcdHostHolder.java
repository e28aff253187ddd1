/*
 * Keeps a host name and, once freshClient is called, its resolved IP, which is also published in
 * EtcdClientProxy.hasResolved; getHost prefers the IP when one is known.
 */
package cse.common.datastore.etcd;

import cse.common.http.AbstractHostHolder;

public class EtcdHostHolder extends AbstractHostHolder {

    public String host;

    public String ip;

    public EtcdHostHolder(String host) {
        this.host = host;
    }

    public void freshClient(String ip) {
        this.ip = ip;
        EtcdClientProxy.hasResolved.put(host, ip);
    }

    public String getHost() {
        return this.ip == null ? this.host : this.ip;
    }

}
