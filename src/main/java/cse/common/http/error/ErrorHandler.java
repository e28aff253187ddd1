/*
 * Turns failures into JSON error bodies with "error_code" and "error_message" fields. The static
 * helpers format such a body or write it straight to a response. The default methods let an
 * implementer map a remote failure to a locally defined error through CommonErrorManager. Network
 * failures map to the network error; other causes have their message parsed as JSON and their code
 * field matched. matchThrowable returns a ResponseFailException flagged resolved or not, and
 * response sends it, using a resolved message as is and wrapping any other message.
 */
package cse.common.http.error;

import cse.common.http.ResponseFailException;
import cse.common.http.error.beans.ErrorMeta;
import cse.common.http.error.beans.ErrorType;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 错误处理类
 * <br>
 * 客户端实现此接口：远端错误按 ERROR-INF/errors.xml 的定义转换为本服务的错误码
 */
public interface ErrorHandler {
    Logger LOGGER = LoggerFactory.getLogger(ErrorHandler.class);

    /**
     * 统一处理错误，返回错误信息的JSON字符串
     * 
     * @param errorHttpStatus: 返回的HTTP状态码
     * @param errorCode: 错误码
     * @param message: 错误信息描叙
     */
    static String onError(int errorHttpStatus, int errorCode, String message) {
        JsonObject errmsg = new JsonObject();
        // Status and code are joined with no separator; for example 404 and 1001 give
        // "SVCSTG.CSE.4041001".
        errmsg.put("error_code", String.format("SVCSTG.CSE.%d%d", errorHttpStatus, errorCode));
        errmsg.put("error_message", message);

        return errmsg.toString();
    }

    /**
     * 直接以错误信息应答请求
     */
    static void rawResponse(RoutingContext ctx, int errorHttpStatus, int errorCode, String message) {
        // Sets status and JSON content type, then ends the response, so nothing more may be
        // written afterwards.
        ctx.response()
                .setStatusCode(errorHttpStatus)
                .putHeader("Content-Type", "application/json;charset=utf-8")
                .end(onError(errorHttpStatus, errorCode, message));
    }

    /**
     * 远端错误体中错误码的字段名
     */
    default String codeKey() {
        return "error_code";
    }

    /**
     * 远端错误体中错误信息的字段名
     */
    default String messageKey() {
        return "error_msg";
    }

    /**
     * 从异常中取出远端的错误体
     */
    default JsonObject errorObject(Throwable cause) {
        try {
            // Any parse failure returns null, which matchThrowable treats as having no remote
            // code.
            return new JsonObject(cause.getMessage());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 是否保留远端应答的状态码
     */
    default boolean useResponseStatusCode() {
        return false;
    }

    /**
     * 按错误定义匹配异常，原异常作为cause保留
     *
     * @param cause     原异常
     * @param skipMatch 不匹配错误定义
     * @return 匹配后的异常
     */
    default ResponseFailException matchThrowable(Throwable cause, boolean skipMatch) {
        // Only a ResponseFailException carries a status; any other cause gives 0.
        int statusCode = cause instanceof ResponseFailException ? ((ResponseFailException) cause).getStatusCode() : 0;
        ErrorMeta meta = null;
        String errorKey = null;
        if (!skipMatch) {
            // Network classification takes priority, so such a cause is never matched by body
            // code.
            if (ErrorType.Network.equals(CommonErrorManager.classify(cause))) {
                meta = CommonErrorManager.doWithErrors(getClass(), errors -> errors.networkError());
            } else {
                JsonObject error = errorObject(cause);
                Object remoteCode = error == null ? null : error.getValue(codeKey());
                if (remoteCode != null) {
                    meta = CommonErrorManager.doWithErrors(getClass(), errors -> errors.match(remoteCode.toString()));
                }
            }
        }
        if (meta != null) {
            int code = meta.getErrorCode();
            int status = meta.getStatusCode();
            errorKey = CommonErrorManager.doWithErrors(getClass(), errors -> errors.formattedKey(status, code));
        }
        // A missing meta or missing formatted key both leave the error unresolved, with the
        // original message and status.
        if (meta == null || errorKey == null) {
            ResponseFailException unresolved = new ResponseFailException(cause.getMessage(), cause, statusCode);
            unresolved.setResolved(false);
            return unresolved;
        }
        // For example, with useResponseStatusCode true and a cause status of 503, 503 is kept;
        // with status 0 or the flag false, the meta status is used.
        int status = useResponseStatusCode() && statusCode > 0 ? statusCode : meta.getStatusCode();
        // The message is already a complete JSON body, so response sends it unchanged.
        String message = new JsonObject().put("error_code", errorKey).put("error_message", meta.getDetail()).encode();
        ResponseFailException resolved = new ResponseFailException(message, cause, status);
        resolved.setResolved(true);
        return resolved;
    }

    /**
     * 以异常应答请求
     */
    default void response(RoutingContext ctx, ResponseFailException cause) {
        // A status of 0 or less becomes 500; an unresolved body repeats the status as the code, so
        // 500 yields "SVCSTG.CSE.500500", and a null message becomes "".
        int status = cause.getStatusCode() > 0 ? cause.getStatusCode() : HttpResponseStatus.INTERNAL_SERVER_ERROR.code();
        String body = cause.isResolved() ? cause.getMessage()
                : onError(status, status, Objects.toString(cause.getMessage(), ""));
        ctx.response().setStatusCode(status).putHeader("Content-Type", "application/json;charset=utf-8").end(body);
    }
}
