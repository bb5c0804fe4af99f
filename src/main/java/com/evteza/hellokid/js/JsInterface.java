/*
 * Exposes native methods to a web page through Android's JavaScript bridge, holding the web view
 * only through a weak reference so the bridge does not keep it alive. Simple queries answer
 * synchronously with strings. onJHQMJSMSG forwards a message to a JsMsgHandler along with a
 * callback that later writes the answer back into the page by calling jhqmJS._onResult with the
 * caller's callback id. Calls that act on the web view are posted to the main thread.
 */
package com.evteza.hellokid.js;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.evteza.hellokid.http.gson.GsonHolder;
import com.evteza.hellokid.utils.BdApiUtils;
import com.evteza.hellokid.utils.DeviceUtils;
import com.evteza.hellokid.utils.ThreadUtils;
import com.evteza.hellokid.view.X5WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

// 和hellokid相关的js交互
public class JsInterface {
    /**
     * Built in the constructor around the same weak reference, so the handler and the bridge lose
     * the web view together.
     */
    private final JSMsgHandler jsMsgHandler;

    public static interface JSMsgHandler {
        public String onJSMSG(String msg, String info, ValueCallback<String> callback);
    }

    private static final String TAG = "JsInterface";

    private WeakReference<X5WebView> reference;

    public JsInterface(X5WebView webView) {
        reference = new WeakReference<X5WebView>(webView);
        jsMsgHandler = new JsMsgHandler(reference);
    }

    public X5WebView getWebView() {
        return reference.get();
    }

    @JavascriptInterface
    public String getDeviceSn() {
        return DeviceUtils.getDeviceSn();
    }

    @JavascriptInterface
    public String isBdActivated() {
        // The result is returned as the string "true" or "false" for the page to compare.
        return BdApiUtils.isBdActivated() ? "true" : "false";
    }

    @JavascriptInterface
    public String clearHistory() {
        // Bridge methods are called off the main thread, so clearing history is posted to it. The
        // method returns null at once, before the history has been cleared.
        ThreadUtils.runOnMain(()->{
            try {
                X5WebView webView = getWebView();
                if (webView != null) {
                    webView.clearHistory();
                }
            } catch (Exception e) {
                Log.i(TAG, "clearHistory: ", e);
            }
        });
        return null;
    }

    @JavascriptInterface
    public String getHostInfo() {

        // The values are collected in a map and serialized with the shared Gson into a single JSON
        // object string.
        Map<String,Object> data = new HashMap<>();
        data.put("versionCode", 18);
        data.put("versionName", "1.0.8");
        data.put("versionRef", "39da08c");
        data.put("featureCode", 4);
        data.put("api", "https://m.attendance.example/");
        data.put("appType", 2);

        return GsonHolder.getGson().toJson(data);
    }

    @JavascriptInterface
    public String onJHQMJSMSG(final String cbId, final String msg, final String info) {
        X5WebView webView = getWebView();
        if (webView != null) {
            // The handler's own return value is passed straight back. The real answer arrives
            // through the callback, which does nothing if the web view is gone by then. Any
            // handler exception is logged and the call returns null.
            try {
                return jsMsgHandler.onJSMSG(msg, info, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        X5WebView webView = getWebView();
                        if (webView != null) {
                            // Both the id and the value are quoted as JavaScript string literals.
                            // A null value becomes undefined.
                            String js = String.format("javascript:jhqmJS._onResult(%s,%s);", JsUtils.quoteStr(cbId), JsUtils.quoteStr(value));
                            JsUtils.evalJS(webView, js, null);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "onJHQMJSMSG: ", e);
            }
        }
        return null;
    }

    /**
     * Shared by all instances and loaded from assets on first use, then reused. If loading fails
     * it stays null and a later call tries again.
     */
    private static volatile String JHQMJS = null;
    @JavascriptInterface
    public void injectJHQMJS() {
        X5WebView webView = getWebView();
        if (webView != null) {
            if (JHQMJS == null) {
                JHQMJS = JsUtils.loadAssetJS(webView.getContext(), "jhqmjs/jhqm.js");
            }
            if (JHQMJS != null) {
                JsUtils.evalJS(webView, "javascript:" + JHQMJS, null);
            }

        }
    }
}
