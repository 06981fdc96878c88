// 替身：Fast Android Networking 的请求错误（HTTP 码、响应体、错误类别）
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int mErrorCode;
    private final String mErrorBody;
    private final String mErrorDetail;

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(cause == null ? errorDetail : errorDetail + ": " + cause.getMessage(), cause);
        mErrorCode = errorCode;
        mErrorBody = errorBody;
        mErrorDetail = errorDetail;
    }

    /** HTTP 状态码；连接失败或解析失败为 0 */
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorBody() {
        return mErrorBody;
    }

    /** responseFromServerError / connectionError / parseError */
    public String getErrorDetail() {
        return mErrorDetail;
    }
}
