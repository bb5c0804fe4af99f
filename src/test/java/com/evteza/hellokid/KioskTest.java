package com.evteza.hellokid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.webkit.WebView;

import com.evteza.cloud.campus.R;
import com.evteza.hellokid.facedb.DB;
import com.evteza.hellokid.http.CoreService;
import com.evteza.hellokid.http.HttpAPI;
import com.evteza.hellokid.js.JsInterface;
import com.evteza.hellokid.manager.LocalManager;
import com.evteza.hellokid.ui.HomeActivity;
import com.evteza.hellokid.utils.Cat;
import com.evteza.hellokid.utils.DeviceUtils;
import com.evteza.hellokid.utils.TTSUtils;
import com.example.datalibrary.manager.FaceSDKManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.core.Observable;
import retrofit2.Call;
import schoolapi.SchoolApiServer;

/**
 * The host every test runs in: the school-API stand-in on a loopback port (one for the whole
 * run, since HttpAPI keeps its first base URL), a device with a camera, the stored login token,
 * and the page's part of the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTest {
    protected static final String TOKEN = "kiosk-token";
    protected static final String ACTIVATION_CODE = "KIOSK-ACTIVATION-CODE";
    protected static SchoolApiServer server;

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /** Every script the home web view evaluated, in order. */
    protected final List<String> evaluated = new ArrayList<>();
    protected ShadowWebView webView;
    private int callbacks;

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            server = new SchoolApiServer(TOKEN, ACTIVATION_CODE);
            HttpAPI.BASE_URL = server.start();
        }
        // each test is a new start of the app: drop the singletons the last one's app left
        ReflectionHelpers.setStaticField(Cat.class, "logFile", null);
        ReflectionHelpers.setStaticField(DB.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalManager.class, "manager", null);
        ReflectionHelpers.setStaticField(DeviceUtils.class, "sn", "");
        ReflectionHelpers.setStaticField(TTSUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(HttpAPI.class, "coreService", null);
        ReflectionHelpers.setField(FaceSDKManager.getInstance(), "faceSearch", null);
        FaceSDKManager.initStatus = -1;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LocalManager.getInstance().kv.encode("net_token", TOKEN);
    }

    @After
    public void tearDownActivities() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as the device does. */
    protected HomeActivity startHome() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        HomeActivity home = start(HomeActivity.class, launcher);
        webView = shadowOf((WebView) home.findViewById(R.id.webView));
        return home;
    }

    protected <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The user leaves the activity for another app and comes back. */
    protected void leaveAndReturn(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) controller.pause().stop().restart().start().resume();
        }
    }

    protected JsInterface bridge() {
        return (JsInterface) webView.getJavascriptInterface("androidinfo");
    }

    /** Sends msg and info over the bridge as the page does; the answer is the callback id. */
    protected String send(String msg, String info) {
        String cbId = "cb" + (++callbacks);
        bridge().onJHQMJSMSG(cbId, msg, info);
        return cbId;
    }

    /** The answers the page's callback cbId got so far (a null answer is "undefined"). */
    protected List<String> answers(String cbId) {
        runMainTasks();
        List<String> answers = new ArrayList<>();
        String prefix = "javascript:jhqmJS._onResult(\"" + cbId + "\",";
        for (String js : evaluated) {
            if (js.startsWith(prefix)) {
                String value = js.substring(prefix.length(), js.length() - 2);
                JsonArray array = JsonParser.parseString("[" + value.replace("undefined", "null") + "]").getAsJsonArray();
                answers.add(array.get(0).isJsonNull() ? "undefined" : array.get(0).getAsString());
            }
        }
        return answers;
    }

    /** Sends a message and waits for the page's first answer. */
    protected String call(String msg, String info) {
        String cbId = send(msg, info);
        await(() -> !answers(cbId).isEmpty());
        return answers(cbId).get(0);
    }

    /** Runs the main thread's due tasks one by one, noting each script the web view evaluates. */
    protected void runMainTasks() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String js = webView == null ? null : webView.getLastEvaluatedJavascript();
            if (js != null && (evaluated.isEmpty() || evaluated.get(evaluated.size() - 1) != js)) {
                evaluated.add(js);
            }
        }
    }

    /** Runs the main thread until the condition holds, while workers and the server do their part. */
    protected void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            runMainTasks();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The network fails once for each CoreService call named: the next such call fails with an
     * IOException, as it does when the server can't be reached; later ones go through.
     */
    protected static void networkFailsOnceFor(String... calls) {
        CoreService service = HttpAPI.getCoreService();
        List<String> down = Collections.synchronizedList(new ArrayList<>(Arrays.asList(calls)));
        ReflectionHelpers.setStaticField(HttpAPI.class, "coreService", Proxy.newProxyInstance(CoreService.class.getClassLoader(),
                new Class<?>[]{CoreService.class}, (proxy, method, args) -> {
                    Object call = method.invoke(service, args);
                    if (!down.remove(method.getName())) return call;
                    if (call instanceof Call) {
                        ((Call<?>) call).cancel(); // execute() throws IOException("Canceled")
                        return call;
                    }
                    return Observable.error(new ConnectException("Failed to connect to " + HttpAPI.BASE_URL));
                }));
    }

    /** Runs a blocking call (the database, a synchronous request) off the main thread. */
    protected static <T> T onWorker(Callable<T> callable) {
        try {
            return Executors.newSingleThreadExecutor().submit(callable).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A 640x480 NV21 camera frame: a picture of random blocks, the same for the same seed. */
    protected static byte[] frame(long seed) {
        Random random = new Random(seed);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        int[] blocks = new int[20 * 15];
        for (int i = 0; i < blocks.length; i++) blocks[i] = 30 + random.nextInt(200);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) nv21[y * 640 + x] = (byte) blocks[(y / 32) * 20 + x / 32];
        }
        for (int i = 640 * 480; i < nv21.length; i++) nv21[i] = (byte) 128;
        return nv21;
    }
}
