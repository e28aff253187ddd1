package cse.config.server;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.ext.web.RoutingContext;

public final class ConfigRespHandler {
  private ConfigRespHandler() {
  }

  public static void onBadReqErr(RoutingContext context, ErrorCode errorCode, int errCode) {
    context.response().setStatusCode(HttpResponseStatus.BAD_REQUEST.code());
    errorCode.setErrorCode(errCode);
    context.put("errorCode", errCode);
  }
}
