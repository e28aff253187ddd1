package cse.common.http;

/**
 * 接口出现异常时抛出的异常<br>
 * httpCode http状态码 errorcode 自定义错误码<br>
 * 
 *
 */
public class ResponseFailException extends Throwable {
    /**
     * default serialVersionUID
     */
    private static final long serialVersionUID = 7083840612939127544L;

    /**
     * Stays 0 unless a constructor or setter gives a status; ErrorHandler.response turns 0 or less
     * into 500.
     */
    private int statusCode;

    /**
     * Only a resolved exception has its message sent as the body unchanged;
     * ErrorHandler.matchThrowable sets this flag.
     */
    private boolean isResolved = false;
    /**
     * 构造方法
     * 
     * @param message 错误描叙
     */
    public ResponseFailException(String message) {
        super(message);
    }

    /**
     * 构造不同的异常生成器
     *
     * @param throwable 异常
     */
    public ResponseFailException(Throwable throwable) {
        // A null cause gives an empty message rather than failing on getMessage().
        super(throwable == null ? "" : throwable.getMessage(), throwable);
        // Wrapping another ResponseFailException keeps its HTTP status.
        inheritStatusCode(throwable);
    }

    /**
     * 构造不同的异常生成器
     *
     * @param errorMessage 错误描叙
     * @param throwable    异常
     */
    public ResponseFailException(String errorMessage, Throwable throwable) {
        super(errorMessage, throwable);
        inheritStatusCode(throwable);
    }

    /**
     * 构造方法
     * 
     * @param httpCode     http 错误码
     * @param code         业务自定义错误码
     * @param errorMessage 错误描叙
     */
    public ResponseFailException(int httpCode, int code, String errorMessage) {
        // The message becomes the JSON error body built by ErrorHandler.onError, and httpCode also
        // becomes the status.
        this(cse.common.http.error.ErrorHandler.onError(httpCode, code, errorMessage), httpCode);
    }

    /**
     * 构造方法
     * 
     * @param cause        异常
     * @param httpCode     http 错误码
     * @param code         业务自定义错误码
     * @param errorMessage 错误描叙
     */
    public ResponseFailException(Throwable cause, int httpCode, int code, String errorMessage) {
        super(cse.common.http.error.ErrorHandler.onError(httpCode, code, errorMessage), cause);
        this.statusCode = httpCode;
    }

    /**
     * 构造不同的异常生成器
     *
     * @param message    异常信息
     * @param httpStatus http的状态码
     */
    public ResponseFailException(String message, int httpStatus) {
        this(message);
        this.statusCode = httpStatus;
    }

    /**
     * 构造不同的异常生成器
     *
     * @param throwable  异常
     * @param httpStatus http的状态码
     */
    public ResponseFailException(Throwable throwable, int httpStatus) {
        this(throwable);
        // Runs after this(throwable), so the given status replaces any status inherited from a
        // wrapped ResponseFailException.
        this.statusCode = httpStatus;
    }

    /**
     * 构造不同的异常生成器
     *
     * @param errorMessage 错误描叙
     * @param throwable    异常
     * @param httpStatus   http的状态码
     */
    public ResponseFailException(String errorMessage, Throwable throwable, int httpStatus) {
        this(errorMessage, throwable);
        this.statusCode = httpStatus;
    }

    /**
     * 赋值
     * 
     * @return http的状态码
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 设定状态码
     * 
     * @param statusCode http状态码
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isResolved() {
        return isResolved;
    }

    public void setResolved(boolean resolved) {
        isResolved = resolved;
    }

    private void inheritStatusCode(Throwable throwable) {
        if (throwable instanceof ResponseFailException) {
            this.statusCode = ((ResponseFailException) throwable).statusCode;
        }
    }
}
