/*
 * Drives the face screens end to end under Robolectric: registering a student's face, reloading
 * the face library from the school, taking attendance from camera frames or from faces handed
 * straight to the screen's fragment, and re-sending punches the school did not accept. Each test
 * first calls startHome, and every test except the licence one also calls behindTheLicence,
 * because the screens need the searcher, models, threshold, permissions and speech language in
 * place. Helpers start the screens with their intent extras, push preview frames through the
 * shadow camera, and read back the newest name shown and the attendance rows kept in the local
 * database. Database reads go through onWorker, and asynchronous outcomes are waited for with
 * await.
 */
package com.evteza.hellokid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.utils.FaceUtils;
import com.evteza.cloud.campus.R;
import com.evteza.hellokid.KioskTest;
import com.evteza.hellokid.bean.FeatureUpload;
import com.evteza.hellokid.bean.RegFace;
import com.evteza.hellokid.facedb.DB;
import com.evteza.hellokid.facedb.entity.AttendanceEntity;
import com.evteza.hellokid.facedb.entity.FaceEntity;
import com.evteza.hellokid.http.HttpAPI;
import com.evteza.hellokid.manager.LocalManager;
import com.evteza.hellokid.utils.BdApiUtils;
import com.evteza.hellokid.utils.GpsTransfer;
import com.example.datalibrary.fragment.BaseFragment;
import com.example.datalibrary.listener.SdkInitListener;
import com.example.datalibrary.manager.FaceSDKManager;
import com.example.datalibrary.model.LivenessModel;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The face screens behind the licence check: register, reload, attend, locate, re-upload. */
public class FaceJobsTest extends KioskTest {

    /** What HomeActivity does once the licence is active: the searcher, the models, the threshold. */
    private void behindTheLicence() {
        // Passing null presumably means no completion callback is wanted here, since these tests
        // wait on their own conditions instead.
        BdApiUtils.init(app(), null);
        FaceSDKManager.getInstance().initModel(app(), FaceUtils.getInstance().getBDFaceSDKConfig(), new SdkInitListener() {
            public void initStart() { }
            public void initLicenseSuccess() { }
            public void initLicenseFail(int errorCode, String msg) { }
            public void initModelSuccess() { }
            public void initModelFail(int errorCode, String msg) { }
        });
        // Recognition is judged against this value; the threshold test shows a score of exactly 80
        // is rejected and 80.5 accepted, so the comparison is strictly greater.
        LocalManager.getInstance().setFaceThreshold(80);
        // The camera and fine-location grants let the attendance screen open its preview and let
        // BaseFragment request location updates in onResume.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
    }

    private static void show(Activity activity, byte[] frame) {
        // The camera is read from the activity's private field by name, so renaming that field
        // breaks every frame helper.
        Camera camera = ReflectionHelpers.getField(activity, "rgbCamera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private FaceOneToNActivity attendance(int ruleId) {
        return start(FaceOneToNActivity.class, new Intent(app(), FaceOneToNActivity.class).putExtra("kqId", ruleId));
    }

    private Activity register(int studentId, String name) {
        RegFace face = new RegFace();
        face.studentId = studentId;
        face.studentName = name;
        return start(FaceRegisterNewActivity.class, new Intent(app(), FaceRegisterNewActivity.class).putExtra("info", face));
    }

    private static BaseFragment fragmentOf(Activity attendance) {
        return (BaseFragment) ((FaceOneToNActivity) attendance).getSupportFragmentManager().findFragmentById(R.id.faceContent);
    }

    private static FaceEntity student(int studentId, String name) {
        FaceEntity student = new FaceEntity();
        student.setStudentId(studentId);
        student.setStudentName(name);
        return student;
    }

    private static String shown(Activity activity) {
        ViewGroup users = activity.findViewById(R.id.user_layout);
        // Takes the name text of the last child of user_layout, the most recent entry, and returns
        // the empty string when nothing has been shown yet.
        return users.getChildCount() == 0 ? "" : ((TextView) users.getChildAt(users.getChildCount() - 1).findViewById(R.id.name_text)).getText().toString();
    }

    private static AttendanceEntity stored(int ruleId, int studentId) {
        // The DAO is queried on the worker thread via onWorker; the rule and student match is done
        // here by a linear scan over all rows.
        return onWorker(() -> {
            for (AttendanceEntity entity : DB.get().attenDao().getAllAttenList()) {
                if (entity.ruleId == ruleId && entity.studentId == studentId) return entity;
            }
            return null;
        });
    }

    private static boolean inFaceLibrary(int studentId) {
        return onWorker(() -> DB.get().faceDao().getFaceEntityById(studentId)) != null;
    }

    @Test
    public void registerReloadAttendAndSeeItInTodaysList() {
        startHome();
        behindTheLicence();

        // 10: the camera's first face is saved, uploaded and its feature sent to the school; when
        // the upload fails on the network, the next face is tried
        networkFailsOnceFor("uploadFile");
        // Because the first upload fails once, the activity finishes only after a later frame
        // succeeds, so the await keeps feeding frame(1) until isFinishing turns true.
        Activity register = register(1001, "小明");
        await(() -> {
            show(register, frame(1));
            return register.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        // 7: the face library comes from the school
        call("webmsg", "{\"cmd\":\"reloadFaceLib\"}");
        // The reload is asynchronous; waiting until student 1001 is in the local face table
        // ensures the attendance screen below can match frame(1).
        await(() -> inFaceLibrary(1001));

        // 8 and 9: attendance by that face, where the kiosk stands
        Activity attendance = attendance(77);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        // The fix is simulated after the screen starts so its fragment, registered in onResume,
        // receives it; runMainTasks then delivers the update.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
        runMainTasks();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertSame(app(), shadowOf(tts).getContext()); // the engine outlives the screen
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        show(attendance, frame(1));
        await(() -> server.recordsOf(77).size() == 1);
        // Status 2 is the value the attendance row reaches once the school has the record; later
        // tests show 1 for a punch still waiting to be sent.
        await(() -> stored(77, 1001) != null && stored(77, 1001).status == 2);
        assertEquals("小明 考勤成功", shown(attendance));
        assertEquals("小明同学", shadowOf(tts).getLastSpokenText());
        UserAdapter list = (UserAdapter) ((RecyclerView) attendance.findViewById(R.id.recyclerview)).getAdapter();
        assertEquals(1001, list.getData().get(0).studentId);

        // The record is expected in GCJ-02, so the raw WGS-84 fix from the simulated location is
        // converted here and compared to within 1e-9.
        GpsTransfer.Gps gcj = GpsTransfer.wgs84_To_Gcj02(31.2304, 121.4737);
        JsonObject record = server.recordsOf(77).get(0);
        assertEquals(gcj.lat, record.get("latitude").getAsDouble(), 1e-9);
        assertEquals(gcj.lon, record.get("longitude").getAsDouble(), 1e-9);
        // The watermark pattern is the name, a 12-digit time stamp and the converted coordinates
        // to four decimals, for example 小明 then twelve digits then the latitude and longitude of
        // gcj.
        assertTrue(server.watermarkOf(stored(77, 1001).faceUrl).matches(String.format("小明 \\d{12} %.4f,%.4f", gcj.lat, gcj.lon)));

        // the same face again is already recorded; another face is nobody
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        show(attendance, frame(1));
        await(() -> shown(attendance).equals("小明 已考勤"));
        show(attendance, frame(2));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        show(attendance, frame(2));
        await(() -> attendance.findViewById(R.id.huanying_relative).getVisibility() == View.VISIBLE);
        // Neither the repeat of 小明 nor the unknown frame(2) adds a server record, which stays at
        // one.
        assertEquals(1, server.recordsOf(77).size());

        // today's list, from the school, on the next attendance screen
        Activity again = attendance(77);
        UserAdapter todays = (UserAdapter) ((RecyclerView) again.findViewById(R.id.recyclerview)).getAdapter();
        // The fresh screen fills its list from the school, so the list only reaches one entry once
        // that request returns.
        await(() -> todays.getData().size() == 1);
        assertEquals("小明", todays.getData().get(0).studentName);
        show(again, frame(1));
        await(() -> shown(again).equals("小明 已考勤"));
        assertEquals(1, server.recordsOf(77).size());
    }

    @Test
    public void leavingRegistrationWithoutAFaceRecordsNothing() {
        startHome();
        behindTheLicence();
        Activity register = register(1002, "小红");
        // A blank NV21 buffer of 640 by 480 is 460800 bytes; it yields no registration, so going
        // back must leave RESULT_CANCELED.
        show(register, new byte[640 * 480 * 3 / 2]);
        register.findViewById(R.id.btn_back).performClick();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
    }

    @Test
    public void theFaceLibraryPagesThroughEveryFeatureAndLoadsOfflineFromTheTable() throws Exception {
        startHome();
        behindTheLicence();
        ExecutorService uploads = Executors.newFixedThreadPool(32);
        // The bound is inclusive, so 801 features with ids 5000 to 5800 are uploaded, enough that
        // the reload must fetch more than one page to reach 5800.
        for (int i = 0; i <= 800; i++) {
            // Each feature is a 1024-byte vector with a single 1f at float slot i mod 256; for i =
            // 300 that is byte offset 176.
            byte[] feature = ByteBuffer.allocate(1024).putFloat(i % 256 * 4, 1f).array();
            FeatureUpload upload = new FeatureUpload(5000 + i, "学生" + i, Base64.encodeToString(feature, Base64.NO_WRAP), null);
            uploads.submit(() -> HttpAPI.getCoreService().uploadFaceFeature(upload).blockingFirst());
        }
        uploads.shutdown();
        assertTrue(uploads.awaitTermination(60, TimeUnit.SECONDS));
        call("webmsg", "{\"cmd\":\"reloadFaceLib\"}");
        await(() -> inFaceLibrary(5000) && inFaceLibrary(5800));

        // Clearing the searcher before loadDbFaceList shows the table alone refills it, without
        // another request to the school.
        FaceSDKManager.getInstance().getFaceSearch().featureClear();
        // A one-element array is used because the lambda can only capture an effectively final
        // variable.
        boolean[] loaded = {false};
        BdApiUtils.loadDbFaceList(() -> loaded[0] = true);
        await(() -> loaded[0]);
        // delPersonById returns 0 only when the id is present, so this proves the last of the 801
        // rows was pushed from the table.
        assertEquals(0, FaceSDKManager.getInstance().getFaceSearch().delPersonById(5800));
    }

    @Test
    public void recognitionNeedsAScoreAboveTheThresholdAndRecordsAStudentOnce() {
        startHome();
        behindTheLicence();
        Activity attendance = attendance(78);
        BaseFragment fragment = fragmentOf(attendance);
        FaceEntity student = student(2001, "小刚");

        fragment.upLoad(Collections.singletonList(model(student, 80f)));
        runMainTasks();
        assertEquals("", shown(attendance));
        fragment.upLoad(Collections.singletonList(model(student, 80.5f)));
        await(() -> shown(attendance).equals("小刚 考勤成功"));
        await(() -> stored(78, 2001) != null);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        fragment.upLoad(Collections.singletonList(model(student, 99f)));
        await(() -> shown(attendance).equals("小刚 已考勤"));
        // Only one row for rule 78 may exist even though three faces were handed over, two of them
        // above the threshold.
        assertEquals(1, onWorker(() -> DB.get().attenDao().getAllAttenList()).stream().filter(e -> e.ruleId == 78).count());
    }

    @Test
    public void aRecordTheSchoolDidNotTakeIsSentAgainLater() {
        startHome();
        behindTheLicence();
        // An empty feature string is uploaded so the school knows student 3001; the expired token
        // that follows makes the punch itself fail and stay at status 1.
        onWorker(() -> HttpAPI.getCoreService().uploadFaceFeature(new FeatureUpload(3001, "小华", "", null)).blockingFirst());
        LocalManager.getInstance().kv.encode("net_token", "expired");
        Activity attendance = attendance(79);
        BaseFragment fragment = fragmentOf(attendance);
        FaceEntity student = student(3001, "小华");
        fragment.upLoad(Collections.singletonList(model(student, 95f)));
        await(() -> stored(79, 3001) != null);
        assertEquals(1, stored(79, 3001).status);

        // Student 3999 was never uploaded to the school, so this waiting row is expected to end at
        // status -1 rather than 2.
        onWorker(() -> DB.get().attenDao().insert(waiting(79, 3999, "http://example/3999.jpg")));
        // The same student under a different rule is a separate row and must be re-sent on its
        // own.
        onWorker(() -> DB.get().attenDao().insert(waiting(80, 3001, "http://example/3001.jpg")));

        // the photo goes up, then the network fails before the record does: the punch is kept
        LocalManager.getInstance().kv.encode("net_token", TOKEN);
        onWorker(() -> HttpAPI.getCoreService().uploadFaceFeature(new FeatureUpload(3002, "小丽", "", null)).blockingFirst());
        // The failure is armed for the record call only, so the photo upload goes through but the
        // punch is kept at status 1.
        networkFailsOnceFor("addAttendanceSync");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        fragment.upLoad(Collections.singletonList(model(student(3002, "小丽"), 95f)));
        await(() -> stored(79, 3002) != null);
        assertEquals(1, stored(79, 3002).status);

        call("webmsg", "{\"cmd\":\"uploadAtten\"}");
        // The uploadAtten command resends every status-1 row; 79 ends with two server records
        // (3001 and 3002) and 80 with one.
        await(() -> stored(79, 3001).status == 2 && stored(79, 3999).status == -1);
        await(() -> stored(79, 3002).status == 2 && stored(80, 3001).status == 2);
        assertNotNull(stored(79, 3001).faceUrl);
        assertEquals(2, server.recordsOf(79).size());
        assertEquals(1, server.recordsOf(80).size());
    }

    private static AttendanceEntity waiting(int ruleId, int studentId, String faceUrl) {
        AttendanceEntity entity = new AttendanceEntity();
        entity.ruleId = ruleId;
        entity.studentId = studentId;
        entity.status = 1;
        entity.faceUrl = faceUrl;
        return entity;
    }

    @Test
    public void thePageCannotStartTheFaceScreensWithoutALicence() {
        startHome();
        // No behindTheLicence here, so the page's start-attendance call must answer with status
        // false and the not-activated message.
        JsonObject attendance = com.google.gson.JsonParser.parseString(call("fqkq", "{\"id\":3}")).getAsJsonObject();
        assertFalse(attendance.get("status").getAsBoolean());
        assertEquals("设备未激活，请激活后重试", attendance.get("result").getAsString());
        String registration = call("registerFace", "{\"studentId\":1,\"studentName\":\"小明\"}");
        assertTrue(registration.contains("设备未激活，请激活后重试"));
    }

    private static LivenessModel model(FaceEntity user, float score) {
        LivenessModel model = new LivenessModel();
        model.setUser(user);
        model.setFeatureScore(score);
        // Each model carries a 640 by 480 frame so the fragment has an image to upload with the
        // punch.
        model.setBdFaceImageInstance(new BDFaceImageInstance(frame(3), 640, 480));
        return model;
    }
}
