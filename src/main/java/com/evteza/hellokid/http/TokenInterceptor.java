package com.evteza.hellokid.http;

import android.text.TextUtils;

import com.evteza.hellokid.manager.LocalManager;
import com.evteza.hellokid.utils.AppUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Rewrites outgoing requests that carry the marker header `NeedToken: true`. It reads the saved
 * token from local key-value storage under "net_token", adds it as a `token` header and removes
 * the marker. Requests without the marker pass through unchanged.
 */
public class TokenInterceptor implements Interceptor {
    public static final String HEADER_TOKEN_NEED = "NeedToken: true";
    public static final String HEADER_TOKEN_NO_NEED = "NeedToken: false";


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder originBuilder = request.newBuilder();
        String header = request.header("NeedToken");
        // Only the exact value "true" triggers the rewrite; a "false" marker is left on the
        // request as sent.
        if (header != null && header.equals("true")) {
            String token = LocalManager.getInstance().kv.decodeString("net_token", "");
            // A missing token is only logged; the request still proceeds with the value that was
            // read.
            if (TextUtils.isEmpty(token)) {
                AppUtils.localLogE("http need but no token");
            }
            originBuilder.addHeader("token", token);
            originBuilder.removeHeader("NeedToken");
        }
        // Rebuilds the request with its original method and body, keeping the header changes made
        // above.
        return chain.proceed(originBuilder.method(request.method(), request.body()).build());
    }
}
