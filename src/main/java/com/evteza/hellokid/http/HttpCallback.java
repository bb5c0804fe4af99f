package com.evteza.hellokid.http;

import android.text.TextUtils;

import com.evteza.hellokid.utils.AppUtils;
import com.evteza.hellokid.utils.ThrowableUtils;
import com.evteza.hellokid.utils.Toaster;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

/**
 * Receives the result of one request. The default onError turns the failure into a toast: a fixed
 * text for a timeout or a connection failure, a fixed parse-error text for Gson type mismatches,
 * and otherwise the root cause's message. isNetErr tests for the same two network causes.
 */
public interface HttpCallback<T> {
    /**
     * 请求成功（这里只返回泛型引用，使用者自己去处理）
     */
    void onSucceed(T data);

    /**
     * 请求失败（使用者自定义错误处理，也可用该 Callback 中默认的处理逻辑）
     */
    default void onError(Throwable t) {
        // Causes are checked in order: timeout first, then refused or failed connection, then the
        // root of the cause chain.
        if (ThrowableUtils.getCause(t, SocketTimeoutException.class) != null) {
            Toaster.show("网络请求超时，请稍后再试");
        } else if (ThrowableUtils.getCause(t, ConnectException.class) != null) {
            Toaster.show("无法连接服务器，请检查网络");
        } else {
            Throwable cause = ThrowableUtils.getCause(t);
            AppUtils.localLogE("http:", t);
            String message = cause.getMessage();
            if (!TextUtils.isEmpty(message)) {
                // Gson mismatch messages such as "Expected BEGIN_OBJECT but was STRING" are logged
                // and replaced by a generic parse-error toast.
                if (cause instanceof IllegalStateException && message.contains("Expected") && message.contains("but was")) {
                    AppUtils.localLogE(message);
                    Toaster.show("接口数据解析错误");
                } else {
                    Toaster.show(message);
                }
            } else {
                // When the root cause has no message, its toString (class name) is shown instead.
                Toaster.show(cause.toString());
            }
        }
    }

    /**
     * 是否是网络异常
     */
    default boolean isNetErr(Throwable t) {
        // True for the same two causes that the first two branches of onError handle.
        return ThrowableUtils.getCause(t, SocketTimeoutException.class) != null ||
                ThrowableUtils.getCause(t, ConnectException.class) != null;
    }


}
