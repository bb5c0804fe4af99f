package com.evteza.hellokid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.evteza.hellokid.js.JsInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/** Job 1: the start. */
public class StartTest extends KioskTest {

    @Test
    public void launcherLoadsHomeUrlWithBridge() {
        startHome();
        assertEquals("https://m.attendance.example/", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("androidinfo") instanceof JsInterface);
    }

    @Test
    public void offlineShowsBundledPageAndReloadsWhenNetworkReturns() throws Exception {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        android.net.NetworkInfo online = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        startHome();
        assertEquals("https://m.attendance.example/unisc/h5/", webView.getLastLoadedUrl());

        WebResourceResponse page = webView.getWebViewClient().shouldInterceptRequest(null, request("https://m.attendance.example/unisc/h5/"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).contains("网络未连接"));

        connectivity.setActiveNetworkInfo(online);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        runMainTasks();
        assertEquals("https://m.attendance.example/", webView.getLastLoadedUrl());
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
