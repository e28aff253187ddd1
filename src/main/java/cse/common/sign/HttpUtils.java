/*
 * Single signing predicate: true only for a POST, in any letter case, whose request body is null.
 */
package cse.common.sign;

/**
 * 签名用的请求判断
 */
public final class HttpUtils {
    private HttpUtils() {
    }

    /**
     * 无请求体的 POST 以查询参数为载荷
     */
    public static boolean usePayloadForQueryParameters(SignerBean signBean) {
        return "POST".equalsIgnoreCase(signBean.getHttpMethod()) && signBean.getRequestBody() == null;
    }
}
