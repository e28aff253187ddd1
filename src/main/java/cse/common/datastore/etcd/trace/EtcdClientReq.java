/*
 * Holds the operation name and key path of one etcd call for tracing. Instances come only from the
 * request factory, which sets both fields.
 */
package cse.common.datastore.etcd.trace;

public final class EtcdClientReq {
    //request方法  PUT GET ..
    private String method;
    //request key
    private String keyPath;

    private EtcdClientReq() {

    }

    public String getMethod() {
        return method;
    }

    public String getKeyPath() {
        return keyPath;
    }

    public static EtcdClientReq request(String method, String keyPath) {
        EtcdClientReq request = new EtcdClientReq();
        request.method = method;
        request.keyPath = keyPath;
        return request;
    }

}
