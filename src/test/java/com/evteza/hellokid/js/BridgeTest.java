/*
 * Robolectric tests of the androidinfo JavaScript bridge as the home page drives it, each starting
 * the launcher activity with startHome. Messages go in through send or call, which invoke
 * onJHQMJSMSG with a fresh callback id. Answers are read back from the _onResult scripts the web
 * view evaluates. A page that sets nativeHandler or backHandler gets later native events as
 * further answers on that callback id. The tests cover direct look-ups, the injected page script,
 * login, licence activation, log mail, settings, APK install, back handling, exit, the file
 * chooser, and messages the bridge does not handle.
 */
package com.evteza.hellokid.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebChromeClient;

import com.evteza.hellokid.KioskTest;
import com.evteza.hellokid.event.NativeMsg;
import com.evteza.hellokid.event.ReLoginEvent;
import com.evteza.hellokid.manager.LocalManager;
import com.evteza.hellokid.ui.HomeActivity;
import com.example.settinglibrary.GateLensSettingsActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** What the page drives through the androidinfo bridge. */
public class BridgeTest extends KioskTest {

    /**
     * Counts ReLoginEvents posted on EventBus while it is registered.
     */
    public static class Logins {
        int count;

        @Subscribe
        public void on(ReLoginEvent event) {
            count++;
        }
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void lookUps() {
        startHome();
        // The serial is non-empty and the same on each call. KioskTest clears the cached value
        // before each test.
        String sn = bridge().getDeviceSn();
        assertFalse(sn.isEmpty());
        assertEquals(sn, bridge().getDeviceSn());
        // Before activation the bridge returns the string "false", not a boolean.
        assertEquals("false", bridge().isBdActivated());
        assertEquals("1.0.8", json(bridge().getHostInfo()).get("versionName").getAsString());
        bridge().clearHistory();
        // The history clear is checked only after the main looper has run.
        runMainTasks();
        assertTrue(webView.wasClearHistoryCalled());
    }

    @Test
    public void injectJHQMJSEvaluatesThePageSideWithoutComments() {
        startHome();
        // The evaluated script defines window.jhqmJS, including _onResult, whose calls answers()
        // parses, and the call back into androidinfo.onJHQMJSMSG.
        bridge().injectJHQMJS();
        runMainTasks();
        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js.startsWith("javascript:window.jhqmJS"));
        assertTrue(js.contains("_onResult: function (cbId, value)") && js.contains("androidinfo.onJHQMJSMSG(cbId, msg, text)"));
        // Comments are removed while newlines are kept, so each statement stays on its own line of
        // the evaluated script.
        assertFalse(js.contains("//"));
        assertTrue(js.contains("var seq = 0;\nvar pending = {};\n")); // lines stay apart
    }

    @Test
    public void loginStoresUserAndTokenForTheNextCalls() {
        startHome();
        Logins logins = new Logins();
        EventBus.getDefault().register(logins);
        // The stored token is cleared first, so it is onLogin that writes it back.
        LocalManager.getInstance().kv.encode("net_token", "");
        String login = "{\"token\":\"" + TOKEN + "\",\"user\":{\"id\":5,\"schoolId\":9,\"faceType\":1,\"faceThreshold\":85}}";
        // onLogin answers undefined and posts exactly one ReLoginEvent.
        assertEquals("undefined", call("onLogin", login));
        EventBus.getDefault().unregister(logins);
        assertEquals(1, logins.count);
        assertEquals(TOKEN, LocalManager.getInstance().kv.decodeString("net_token", null));
        // schoolId, userId and the face threshold come from the login's user object: 9, 5 and 85.
        assertEquals(9, LocalManager.getInstance().kv.decodeInt("schoolId"));
        assertEquals(5, LocalManager.getInstance().kv.decodeInt("userId"));
        assertEquals(85f, LocalManager.getInstance().getFaceThreshold(), 0);
        // activation only gets as far as the licence server with the token's activation code
        assertEquals("授权服务不可用，激活失败", json(call("activateBd", null)).get("result").getAsString());
    }

    @Test
    public void activationIsRefusedAndThePageIsTold() {
        startHome();
        // The handler is set before anything else, so its callback id collects the native messages
        // that follow.
        String handler = send("nativeHandler", "set");
        // Activation does not succeed here. The answer has status false with the failure text, and
        // isBdActivated stays "false".
        JsonObject result = json(call("activateBd", null));
        assertFalse(result.get("status").getAsBoolean());
        assertEquals("授权服务不可用，激活失败", result.get("result").getAsString());
        assertEquals("false", bridge().isBdActivated());

        // homeload answers undefined. After it, the first message on the handler's callback id has
        // cmd newBdStatus.
        assertEquals("undefined", call("webmsg", "{\"cmd\":\"homeload\"}"));
        await(() -> !answers(handler).isEmpty());
        assertEquals("newBdStatus", json(answers(handler).get(0)).get("cmd").getAsString());
    }

    @Test
    public void nativeMessagesReachThePageUntilTheHandlerIsUnset() {
        startHome();
        String handler = send("nativeHandler", "set");
        // With an expired token, the face-library reload ends in a logout. It reaches the page on
        // the handler's id as JSON with cmd logout and the expiry text.
        LocalManager.getInstance().kv.encode("net_token", "expired");
        call("webmsg", "{\"cmd\":\"reloadFaceLib\"}");
        await(() -> !answers(handler).isEmpty());
        JsonObject logout = json(answers(handler).get(0));
        assertEquals("logout", logout.get("cmd").getAsString());
        assertEquals("登录已过期，请重新登录", logout.get("text").getAsString());

        // After unset, a posted NativeMsg is no longer passed on, so the handler still has only
        // the one logout answer.
        send("nativeHandler", "unset");
        EventBus.getDefault().post(new NativeMsg("newBdStatus", null));
        runMainTasks();
        assertEquals(1, answers(handler).size());
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt refuses a cipher GreenMail's SSL server enables
    public void uploadLogMailsTheSummaryAndTheLogFiles() throws Exception {
        // A GreenMail SMTPS server on a free port receives the log mail. The mail.smtp system
        // properties point the send at it, and they are cleared in finally for later tests.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        mail.start();
        mail.setUser("sender@mail.example", "sender@mail.example", "YOUR_MAIL_PASSWORD");
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtps().getPort()));
        System.setProperty("mail.smtp.ssl.trust", "localhost"); // the test server's own certificate
        try {
            startHome();
            // waitForIncomingEmail blocks for up to 15 seconds until one message has arrived.
            call("webmsg", "{\"cmd\":\"uploadLog\"}");
            assertTrue(mail.waitForIncomingEmail(15000, 1));
            String message = GreenMailUtil.getWholeMessage(mail.getReceivedMessages()[0]);
            // The subject carries the device serial and the body the SDK level. Each log file is
            // attached under a name starting with hellokid_.
            assertTrue(message.contains("Subject: HelloKid " + bridge().getDeviceSn()));
            assertTrue(message.contains("sdkint:35"));
            assertTrue(message.contains("filename=hellokid_"));
        } finally {
            System.clearProperty("mail.smtp.host");
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.smtp.ssl.trust");
            mail.stop();
        }
    }

    @Test
    public void goSettingOpensTheCameraSettings() {
        HomeActivity home = startHome();
        // goSetting answers status true and opens GateLensSettingsActivity. The expected
        // rbgCameraId is 0, the camera added in KioskTest's setup. The default of -1 shows that
        // the extra was set.
        assertTrue(json(call("goSetting", null)).get("status").getAsBoolean());
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(GateLensSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(0, settings.getIntExtra("rbgCameraId", -1));
    }

    @Test
    public void installApkDownloadsAndInstallsOnceUnknownSourcesAreAllowed() throws Exception {
        HomeActivity home = startHome();
        // An empty url is refused at once with the empty-address text.
        assertEquals("下载地址为空", json(call("installApk", "{\"name\":\"HelloKid\",\"url\":\"\"}")).get("result").getAsString());

        // A real url queues a DownloadManager request. Its answer is held back until the install
        // can start.
        String install = send("installApk", "{\"name\":\"HelloKid\",\"url\":\"https://m.attendance.example/app/hellokid.apk\"}");
        runMainTasks();
        ShadowDownloadManager downloads = shadowOf(app().getSystemService(DownloadManager.class));
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://m.attendance.example/app/hellokid.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        // A two-byte file is written at the request's destination, and the request is marked
        // successful before completion is broadcast for download id 0, the id read with
        // getRequest(0).
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // With unknown sources not allowed, completion opens the unknown-app-sources settings, and
        // the page gets no answer yet.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        runMainTasks();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(answers(install).isEmpty());

        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, returning to the activity resumes the pending install. The
        // page gets the success answer, and an ACTION_VIEW intent starts.
        leaveAndReturn(home);
        assertEquals("安装启动成功", json(answers(install).get(0)).get("result").getAsString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void backGoesToThePageThenHistoryThenLeavesOnASecondPress() {
        HomeActivity home = startHome();
        // The clock moves well past start-up before the first back press is timed.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        String back = send("backHandler", "set");
        // With a back handler set, back only sends the answer "back" to the page.
        home.onBackPressed();
        assertEquals(Collections.singletonList("back"), answers(back));

        send("backHandler", "unset");
        webView.setCanGoBack(true);
        // With no handler and web history available, back goes one step back in the view.
        home.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());

        webView.setCanGoBack(false);
        // With no history, the first press shows the exit toast and keeps the activity. A second
        // press right after finishes it.
        home.onBackPressed();
        runMainTasks();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void exitAppFinishesTheHomeScreen() {
        HomeActivity home = startHome();
        // exitApp has finished the home activity by the time its answer arrives.
        call("webmsg", "{\"cmd\":\"exitApp\"}");
        assertTrue(home.isFinishing());
    }

    @Test
    public void fileChooserReturnsThePickedFileToThePage() {
        HomeActivity home = startHome();
        // Both an extension and a MIME pattern open an ACTION_OPEN_DOCUMENT picker.
        for (String accept : new String[]{".pdf", "image/*"}) {
            Uri[][] picked = {null};
            // picked holds what the chrome client hands to the page's file callback.
            webView.getWebChromeClient().onShowFileChooser(null, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
                public int getMode() { return MODE_OPEN; }
                public String[] getAcceptTypes() { return new String[]{accept}; }
                public boolean isCaptureEnabled() { return false; }
                public CharSequence getTitle() { return null; }
                public String getFilenameHint() { return null; }
                public Intent createIntent() { return null; }
            });
            ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            Uri file = Uri.parse("content://documents/picked" + accept.replace("/*", ""));
            // RESULT_OK with a data Uri delivers exactly that Uri as a one-element array.
            shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
            assertArrayEquals(new Uri[]{file}, picked[0]);
        }
    }

    @Test
    public void unknownAndMissingMessagesAnswerNothingAndAClosedScreenRefuses() {
        HomeActivity home = startHome();
        // An unknown message name and a null name both answer undefined rather than failing.
        assertEquals("undefined", call("noSuchMessage", "{}"));
        assertEquals("undefined", call(null, null));
        // Once home is finishing, fqkq is refused with status false and the exit text.
        home.finish();
        JsonObject result = json(call("fqkq", "{\"id\":3}"));
        assertFalse(result.get("status").getAsBoolean());
        assertEquals("界面退出", result.get("result").getAsString());
    }
}
