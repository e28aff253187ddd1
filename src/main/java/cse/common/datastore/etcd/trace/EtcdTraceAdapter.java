/*
 * Maps etcd request and response wrappers onto Brave's HTTP client model, so etcd calls are
 * recorded like HTTP spans.
 */
package cse.common.datastore.etcd.trace;

import brave.http.HttpClientAdapter;

import io.netty.handler.codec.http.HttpResponseStatus;

public class EtcdTraceAdapter extends HttpClientAdapter<EtcdClientReq, EtcdClientResp> {

    @Override
    public String method(EtcdClientReq request) {
        return request.getMethod();
    }

    @Override
    public String path(EtcdClientReq request) {
        return request.getKeyPath();
    }

    @Override
    public String url(EtcdClientReq request) {
        // For key path "/a/b" the URL becomes "cse:etcd/a/b".
        return "cse:etcd" + request.getKeyPath();
    }

    @Override
    public String requestHeader(EtcdClientReq request, String name) {
        return null;
    }

    @Override
    public Integer statusCode(EtcdClientResp response) {
        // Success reports 200 and any failure reports 400. The requests carry no headers, so
        // requestHeader returns null.
        return response.isSucceed() ? HttpResponseStatus.OK.code() : HttpResponseStatus.BAD_REQUEST.code();
    }

}
