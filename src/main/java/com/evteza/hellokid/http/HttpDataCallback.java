package com.evteza.hellokid.http;

import com.evteza.hellokid.utils.Toaster;

/**
 * Adds onFailure for replies the server marks as unsuccessful; by default it toasts the server
 * message, or does nothing when httpData is null.
 */
public interface HttpDataCallback<T> extends HttpCallback<T> {
    default void onFailure(HttpData<T> httpData) {
        if (httpData != null) {
            Toaster.show(httpData.getMessage());
        }
    }
}
