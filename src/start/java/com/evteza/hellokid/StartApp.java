package com.evteza.hellokid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;

import com.evteza.cloud.campus.R;
import com.evteza.hellokid.http.HttpAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowWebView;

import schoolapi.SchoolApiServer;

/**
 * The start: runs the app in its host, Robolectric (README). Starts the school-API stand-in on a
 * loopback port and points HttpAPI.BASE_URL at it; Robolectric creates MyApplication from the
 * manifest; the manifest's launcher activity goes through create/start/resume; then it prints what
 * the home screen did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SchoolApiServer server = new SchoolApiServer(System.getProperty("token", "kiosk-token"),
                System.getProperty("activationCode", "KIOSK-ACTIVATION-CODE"));
        HttpAPI.BASE_URL = server.start();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // the kiosk's camera

        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> home = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(home, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        System.out.println("school API stand-in: " + HttpAPI.BASE_URL);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher activity: " + activity.getClass().getName() + " (resumed)");
        System.out.println("web view loaded: " + webView.getLastLoadedUrl());
        System.out.println("bridge registered as: androidinfo -> " + webView.getJavascriptInterface("androidinfo"));
        server.stop();
    }
}
