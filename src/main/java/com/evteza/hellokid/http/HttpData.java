package com.evteza.hellokid.http;

/**
 * Every answer of the school API: {"code":200,"message":"...","data":...}.
 */
public class HttpData<T> {
    public static final int CODE_SUCCEED = 200;
    public static final int CODE_TOKEN_FAILURE = 401;

    private int code;
    private String message;
    private T data;

    public boolean isSucceed() {
        return code == CODE_SUCCEED;
    }

    /**
     * The token is missing, wrong or expired: the page has to log in again.
     */
    public boolean isTokenFailure() {
        return code == CODE_TOKEN_FAILURE;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpData{code=" + code + ", message='" + message + "', data=" + data + "}";
    }
}
