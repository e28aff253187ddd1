package cse.common.http;

import io.vertx.core.json.JsonObject;

/**
 * 错误处理类
 *
 */
@Deprecated
public final class ErrorHandler {
    private ErrorHandler() {
        // utility class don't support default public constructor
    }

    /**
     * 统一处理错误，返回错误信息的JSON字符串
     * 
     * @param errorHttpStatus: 返回的HTTP状态码
     * @param errorCode: 错误码
     * @param message: 错误信息描叙
     */
    @Deprecated
    public static String onError(int errorHttpStatus, int errorCode, String message) {
        JsonObject errmsg = new JsonObject();
        errmsg.put("error_code", String.format("SVCSTG.CSE.%d%d", errorHttpStatus, errorCode));
        errmsg.put("error_message", message);

        return errmsg.toString();
    }
}
