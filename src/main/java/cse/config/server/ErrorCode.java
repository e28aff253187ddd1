/*
 * Mutable holder for one numeric error code, where 0 means unset. Static helpers classify an error
 * message by substring and store the chosen code in the routing context under "errorCode". Each
 * helper assigns a code only while the holder is still unset, so the first match wins across
 * chained calls.
 */
package cse.config.server;

import io.vertx.ext.web.RoutingContext;

public class ErrorCode {
  public static final int ERRORCODE_601 = 601;

  public static final int ERRORCODE_602 = 602;

  public static final int ERRORCODE_603 = 603;

  public static final int ERRORCODE_604 = 604;

  public static final int ERRORCODE_605 = 605;

  public static final int ERRORCODE_606 = 606;

  public static final int ERRORCODE_607 = 607;

  public static final int ERRORCODE_608 = 608;

  public static final int ERRORCODE_501 = 501;

  private int errorCode;

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public boolean errCodeIsNull() {
    return this.errorCode == 0;
  }

  public static void onErrByEtcd(RoutingContext context, ErrorCode errorCode, String errorMessage) {
    // Only an unset holder takes 605; a code set earlier is kept.
    if (errorCode.errCodeIsNull() && errorMessage.contains("io.grpc")) {
      errorCode.setErrorCode(ErrorCode.ERRORCODE_605);
    }
    // Stores 501 when no code was ever set, and otherwise the held code.
    context.put("errorCode", errorCode.errCodeIsNull() ? ERRORCODE_501 : errorCode.getErrorCode());
  }

  public static void onErrByTrm(RoutingContext context, ErrorCode errorCode, String errorMessage) {
    if (errorCode.errCodeIsNull() && errorMessage.contains("trm")) {
      errorCode.setErrorCode(ErrorCode.ERRORCODE_604);
    }
    context.put("errorCode", errorCode.errCodeIsNull() ? ERRORCODE_501 : errorCode.getErrorCode());
  }

  public static void onErrByKeyNotExt(RoutingContext context, ErrorCode errorCode, String errorMessage) {
    if (errorCode.errCodeIsNull() && errorMessage.contains("Part key does not exist")) {
      // When the message does not match, the context is left untouched, unlike in the etcd and trm
      // helpers, which always store a code.
      ConfigRespHandler.onBadReqErr(context, errorCode, ERRORCODE_608);
    }
  }

  public static void onErrByDimInval(RoutingContext context, ErrorCode errorCode, String errorMessage) {
    if (errorCode.errCodeIsNull() && errorMessage.contains("dimension invalid")) {
      ConfigRespHandler.onBadReqErr(context, errorCode, ERRORCODE_607);
    }
  }

  public static void onErrByTrmOrEtcd(RoutingContext context, ErrorCode errorCode, String errorMessage) {
    // The etcd check runs first. A message containing both "io.grpc" and "trm" therefore ends with
    // 605, because the trm check then sees a code already set and just stores 605 again.
    onErrByEtcd(context, errorCode, errorMessage);
    onErrByTrm(context, errorCode, errorMessage);
  }
}
