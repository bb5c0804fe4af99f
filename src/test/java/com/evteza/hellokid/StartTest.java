/*
 * Robolectric tests of start-up, each running on KioskTest's per-test reset. They check that the
 * launcher activity loads the home URL with the androidinfo bridge registered. They check that an
 * offline start serves a bundled page and reloads the home URL once a network callback fires. They
 * check that a crash reaches the log directory before the previous default uncaught-exception
 * handler runs. The private helpers read files and streams and build a minimal WebResourceRequest
 * for the interception check.
 */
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
import com.evteza.hellokid.utils.Cat;
import com.evteza.hellokid.utils.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

/** The start. */
public class StartTest extends KioskTest {

    @Test
    public void launcherLoadsHomeUrlWithBridge() {
        startHome();
        assertEquals("https://m.attendance.example/", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("androidinfo") instanceof JsInterface);
    }

    @Test
    public void offlineShowsBundledPageAndReloadsWhenNetworkReturns() throws Exception {
        // The current active network info is kept so the same online state can be restored later.
        // Clearing it makes the app start on its offline path.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        android.net.NetworkInfo online = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        startHome();
        // Offline, the app loads the h5 path instead of the root.
        assertEquals("https://m.attendance.example/unisc/h5/", webView.getLastLoadedUrl());

        // A null view is passed, so the client's interception of this URL must work from the
        // request alone. The request comes from the request() helper below.
        WebResourceResponse page = webView.getWebViewClient().shouldInterceptRequest(null, request("https://m.attendance.example/unisc/h5/"));
        assertEquals("text/html", page.getMimeType());
        // The intercepted response is HTML containing the app's offline message text.
        assertTrue(read(page.getData()).contains("网络未连接"));

        connectivity.setActiveNetworkInfo(online);
        // Every registered NetworkCallback is called directly with a null Network, so the app's
        // callback must not depend on that argument.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(null);
        }
        // Runs whatever the callback posted to the main thread before the loaded URL is checked.
        runMainTasks();
        assertEquals("https://m.attendance.example/", webView.getLastLoadedUrl());
    }

    @Test
    public void aCrashIsInTheLogFileBeforeThePlatformEndsTheProcess() throws Exception {
        // The handler in place is saved and restored in finally, so later tests keep it.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        StringBuilder logged = new StringBuilder();
        // This handler is installed before Cat.install, which then becomes the default handler.
        // The test expects Cat's handler to pass the crash on to this one. This one reads every
        // log file at that moment.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            File[] files = FileUtils.getLogDir().listFiles();
            // listFiles returns null when the directory is missing, which here reads as an empty
            // log.
            for (File file : files == null ? new File[0] : files) {
                logged.append(new String(readAllBytes(file), StandardCharsets.UTF_8));
            }
        });
        try {
            Cat.install(FileUtils.getLogDir().getAbsolutePath(), "hellokid", 18, "1.0.8");
            // While this thread holds Cat's class lock and logFile is cleared, the trace can only
            // be in a file if the crash handler writes it on this thread.
            synchronized (Cat.class) { // the log's worker thread waits, as behind an ending process
                ReflectionHelpers.setStaticField(Cat.class, "logFile", null);
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("相机打不开"));
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        assertTrue(logged.toString().contains("java.lang.IllegalStateException: 相机打不开"));
    }

    private static byte[] readAllBytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * transferTo reads to the end of the stream and leaves it open.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /**
     * The client only needs the URL. The other answers describe a plain main-frame GET with no
     * headers.
     */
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
