package cse.common.datastore.etcd.trace;

import brave.http.HttpClientAdapter;

import io.netty.handler.codec.http.HttpResponseStatus;

public class EtcdTraceAdapter extends HttpClientAdapter<EtcdClientReq, EtcdClientResp> {

    @Override
    public String method(EtcdClientReq ctx) {
        return ctx.getMethod();
    }

    @Override
    public String path(EtcdClientReq ctx) {
        return ctx.getKeyPath();
    }

    @Override
    public String url(EtcdClientReq ctx) {
        return "cse:etcd" + ctx.getKeyPath();
    }

    @Override
    public String requestHeader(EtcdClientReq ctx, String s) {
        return null;
    }

    @Override
    public Integer statusCode(EtcdClientResp ctx) {
        return ctx.isSucceed() ? HttpResponseStatus.OK.code() : HttpResponseStatus.BAD_REQUEST.code();
    }

}
