/*
 * Shows a camera-driven attendance screen: live face results arrive through upLoad, each matched
 * student is recorded once per attendance rule, and the result is shown in a card, spoken aloud
 * and added to the top of a list. idSet holds every student already counted, filled first from
 * today's server list and then from each new match, so repeats only show an "already attended"
 * card. showId numbers each batch of faces and lastBatchId tracks which batch the card area shows,
 * so cards for faces in one batch stack instead of replacing each other. Location from
 * updateLocation is converted and stamped onto each new record.
 */
package com.evteza.hellokid.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.blankj.utilcode.util.ScreenUtils;
import com.example.datalibrary.fragment.BaseFragment;
import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.utils.BitmapUtils;
import com.example.datalibrary.utils.FileUtils;
import com.evteza.cloud.campus.R;
import com.evteza.hellokid.MyApplication;
import com.evteza.hellokid.bean.AttendanceInfo;
import com.evteza.hellokid.facedb.entity.AttendanceEntity;
import com.evteza.hellokid.facedb.entity.FaceEntity;
import com.evteza.hellokid.http.HTTP;
import com.evteza.hellokid.http.HttpAPI;
import com.evteza.hellokid.http.HttpData;
import com.evteza.hellokid.http.HttpDataCallback;
import com.evteza.hellokid.manager.LocalManager;
import com.evteza.hellokid.utils.AttenUtils;
import com.evteza.hellokid.utils.Cat;
import com.evteza.hellokid.utils.GpsTransfer;
import com.evteza.hellokid.utils.TTSUtils;
import com.evteza.hellokid.utils.ThreadUtils;
import com.evteza.hellokid.utils.TimeUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class AttendanceFragment extends BaseFragment {
    private static final String TAG = "AttendanceFragment";
    /**
     * Gives a compact stamp such as "240105083000" used inside each record's markText.
     */
    private static final DateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyMMddHHmmss");
    private RelativeLayout textHuanying;
    private ViewGroup userLayout;
    private RecyclerView recyclerView;
    private UserAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Attendance rule id from the fragment arguments, 0 when none were given; it scopes the server
     * list and is stored on every record.
     */
    private int kqId;
    private double latitude;
    private double longitude;

    /**
     * A concurrent set because results from upLoad and the server callback can both add to it.
     */
    private final Set<Integer> idSet = new ConcurrentSkipListSet<>();
    /**
     * Batch whose cards are currently shown; a card from a different batch clears the area first.
     */
    private volatile int lastBatchId;
    private TextView kqTip;
    private volatile int showId;
    /**
     * Time of the last new attendance; for 1.5 s after it the "already attended" card is held back
     * so the success card stays visible.
     */
    private long lastAttenTime = -1;
    /**
     * Time of the last handled face; the card area is only reset after 1.5 s without one, so brief
     * misses do not blank it.
     */
    private volatile long lastGotTime;

    @Override
    protected void initView(View viewRoot) {
        super.initView(viewRoot);

        textHuanying = viewRoot.findViewById(R.id.huanying_relative);
        userLayout = viewRoot.findViewById(R.id.user_layout);
        recyclerView = viewRoot.findViewById(R.id.recyclerview);
        kqTip = viewRoot.findViewById(R.id.kqTip);

        Bundle arguments = getArguments();
        // getInt returns 0 when the key is absent, matching the no-arguments case.
        kqId = arguments == null ? 0 : arguments.getInt("kqId");

        adapter = new UserAdapter();
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter.setEmptyView(R.layout.view_empty);
        loadAttenList();
        TTSUtils.getInstance().init(getContext());
    }

    /**
     * Loads today's records for this rule into the list and seeds idSet with their student ids, so
     * students counted earlier are treated as repeats.
     */
    private void loadAttenList() {
        String date = TimeUtils.getCurrentDate();
        HTTP.request(MyApplication.getInstance(), HttpAPI.getCoreService().getAttendanceList(kqId, date), new HttpDataCallback<List<AttendanceInfo>>() {
            @Override
            public void onSucceed(List<AttendanceInfo> data) {
                List<AttendanceEntity> list = new ArrayList<>();
                if (data != null) {
                    for (AttendanceInfo i : data) {
                        AttendanceEntity entity = new AttendanceEntity();
                        entity.studentId = i.studentId;
                        entity.faceUrl = i.faceImage;
                        entity.createTime = i.parseCreateTime();
                        entity.studentName = i.studentName;
                        idSet.add(i.studentId);
                        list.add(entity);
                    }
                }
                adapter.setList(list);
            }

            @Override
            public void onFailure(HttpData<List<AttendanceInfo>> httpData) {
                HttpDataCallback.super.onFailure(httpData);
            }
        });
    }

    @Override
    protected Object getContentLayout() {
        return R.layout.fragment_attendancelibrary;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sizes the preview area to half the screen height.
        View previewLayout = view.findViewById(R.id.yvlan_relativeLayout);
        ViewGroup.LayoutParams layoutParams = previewLayout.getLayoutParams();
        if (layoutParams != null) {
            int screenHeight = ScreenUtils.getScreenHeight();
            layoutParams.height = screenHeight / 2;
            view.requestLayout();
        }
    }

    @Override
    public void upLoad(List<LivenessModel> livenessModelList) {
        super.upLoad(livenessModelList);
        if (livenessModelList == null || livenessModelList.size() == 0) {
            ThreadUtils.runOnMain(() -> {
                textHuanying.setVisibility(View.VISIBLE);
                userLayout.removeAllViews();
            });
            return;
        }
        int showId = this.showId++;
        boolean doneIt = false;
        // once one face has been handled, the remaining faces are not checked
        for (int i = 0, j = livenessModelList.size(); i < j; i++) {
            LivenessModel livenessModel = livenessModelList.get(i);
            if (!doneIt) {
                doneIt = checkMultiIdentifyResult(livenessModel, showId);
            }
        }

        if (doneIt) {
            lastGotTime = SystemClock.elapsedRealtime();
        } else if (SystemClock.elapsedRealtime() - lastGotTime > 1500) {//稍微延长时间，让用户有足够反馈时间
            ThreadUtils.runOnMain(() -> {
                textHuanying.setVisibility(View.VISIBLE);
                userLayout.removeAllViews();
            });
        }
    }

    @Override
    public void updateLocation(double lat, double lon) {
        super.updateLocation(lat, lon);
        // Coordinates are converted from WGS-84 to GCJ-02 before storing, so records carry GCJ-02
        // values.
        GpsTransfer.Gps gps = GpsTransfer.wgs84_To_Gcj02(lat, lon);
        latitude = gps.lat;
        longitude = gps.lon;
        Cat.i(TAG, "updateLocation: " + latitude + "/" + longitude);
    }

    /**
     * Student id and best score of the last match below the threshold; used only to log a weak
     * match when the student changes or the score improves, not on every frame.
     */
    private int lastPoorMid;
    private float lastPoorFaceScore;

    /**
     * Returns true when the face was handled as a new or repeated attendance, false when it was
     * not a FaceEntity, scored too low or had no image. The score must be strictly above the
     * threshold: with 80, a score of 80 is rejected.
     */
    private boolean checkMultiIdentifyResult(final LivenessModel livenessModel, int showId) {
        Object object = livenessModel.getUser();

        if (object instanceof FaceEntity) {
            FaceEntity user = (FaceEntity) object;
            float threshold = LocalManager.getInstance().getFaceThreshold();
            float featureScore = livenessModel.getFeatureScore();
            if (featureScore > threshold) {
                // Still returns true inside the 1.5 s window even though no card is shown, so
                // upLoad treats the face as handled.
                if (idSet.contains(user.getStudentId())) {
                    if (SystemClock.elapsedRealtime() - lastAttenTime > 1500) {//1.5秒后再显示“已考勤，不要重复考勤
                        ThreadUtils.runOnMain(() -> {
                            textHuanying.setVisibility(View.GONE);
                            if (showId != lastBatchId) {//不一样才换,否则两张脸闪的厉害。
                                userLayout.removeAllViews();
                                lastBatchId = showId;
                            }
                            View view = getLayoutInflater().inflate(R.layout.item_user_layout, userLayout, false);
                            TextView name = view.findViewById(R.id.name_text);
                            TextView sign_time = view.findViewById(R.id.attendance_time_text);
                            name.setTextColor(Color.parseColor("#00BAF2"));
                            name.setText(FileUtils.spotString(user.getStudentName()) + " 已考勤");
                            sign_time.setText("无须重复考勤");
                            userLayout.addView(view);
                        });
                    }
                    return true;
                } else {
                    AttendanceEntity attendance = new AttendanceEntity();
                    BDFaceImageInstance bdFaceImageInstance = livenessModel.getBdFaceImageInstance();
                    // Returning before idSet.add leaves the student uncounted, so a later frame
                    // can still record them.
                    if (bdFaceImageInstance == null) return false;

                    //save id
                    idSet.add(user.getStudentId());

                    Bitmap instaceBmp = BitmapUtils.getInstaceBmp(bdFaceImageInstance);
                    if (instaceBmp != null) {
                        File face = FileUtils.getBatchImportSuccessDirectory();
                        // Saved as "<kqId>_<studentId>_<millis>.jpg"; the bitmap is recycled only
                        // after it is written.
                        File file = new File(face, kqId + "_" + user.getStudentId() + "_" + System.currentTimeMillis() + ".jpg");
                        FileUtils.saveBitmap(file, instaceBmp);
                        attendance.faceFile = file.getAbsolutePath();
                        instaceBmp.recycle();
                    }

                    attendance.ruleId = kqId;
                    attendance.createTime = System.currentTimeMillis();
                    attendance.status = 1;
                    attendance.studentId = user.getStudentId();
                    attendance.studentName = user.getStudentName();
                    attendance.latitude = latitude;
                    attendance.longitude = longitude;

                    // For a student "Ann" at lat 30.5, lon 120 this gives "Ann <yyMMddHHmmss>
                    // 30.5000,120.0000".
                    attendance.markText = attendance.studentName + " " + DEFAULT_FORMAT.format(new Date(attendance.createTime)) + " " + String.format("%.4f,%.4f", attendance.latitude, attendance.longitude);

                    AttenUtils.uploadNewAttendance(attendance);
                    Cat.i(TAG, "addAttendance: " + attendance);
                    lastAttenTime = SystemClock.elapsedRealtime();
                    ThreadUtils.runOnMain(() -> {

                        textHuanying.setVisibility(View.GONE);
                        if (showId != lastBatchId) {//不一样才换,否则两张脸闪的厉害。
                            userLayout.removeAllViews();
                            lastBatchId = showId;
                        }
                        View view = getLayoutInflater().inflate(R.layout.item_user_layout, userLayout, false);
                        TextView name = view.findViewById(R.id.name_text);
                        TextView sign_time = view.findViewById(R.id.attendance_time_text);
                        name.setTextColor(Color.parseColor("#00BAF2"));
                        name.setText(FileUtils.spotString(user.getStudentName()) + " 考勤成功");
                        TTSUtils.getInstance().speak(user.getStudentName() + "同学");
                        sign_time.setText("考勤时间：" + com.example.datalibrary.utils.TimeUtils.getTimeShort(new Date()));
                        userLayout.addView(view);
                        // Newest record goes to position 0; the posted scroll runs after layout
                        // and moves to the top only when the first fully visible row is not
                        // already row 0.
                        adapter.addData(0, attendance);
                        recyclerView.post(() -> {
                            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                            if (pos > 0) {
                                layoutManager.scrollToPosition(0);
                            }
                        });
                    });
                    return true;
                }
            } else if (user.getStudentId() != lastPoorMid) {
                lastPoorMid = user.getStudentId();
                lastPoorFaceScore = featureScore;
                Cat.i(TAG, "poor mid: " + user.getStudentId() + ": " + threshold + ": " + featureScore);
            } else if (featureScore > lastPoorFaceScore) {
                lastPoorFaceScore = featureScore;
                Cat.i(TAG, "poor mid: " + user.getStudentId() + ": " + threshold + ": " + featureScore);
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
