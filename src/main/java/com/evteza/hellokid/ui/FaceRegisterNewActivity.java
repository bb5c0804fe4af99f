/*
 * Captures one student's face from the camera stream and registers it with the school. Frames
 * reach upLoad on the engine's thread. An AtomicBoolean admits one frame at a time into the chain
 * of saving the photo, uploading it and uploading the feature. Any failure along the chain frees
 * the flag so that a later frame tries again, while success sets RESULT_OK and finishes.
 */
package com.evteza.hellokid.ui;

import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import com.example.datalibrary.model.LivenessModel;
import com.example.datalibrary.utils.BitmapUtils;
import com.example.datalibrary.utils.FileUtils;
import com.example.datalibrary.utils.ToastUtils;
import com.evteza.cloud.campus.R;
import com.evteza.hellokid.bean.FeatureUpload;
import com.evteza.hellokid.bean.RegFace;
import com.evteza.hellokid.http.HTTP;
import com.evteza.hellokid.http.HttpAPI;
import com.evteza.hellokid.http.HttpData;
import com.evteza.hellokid.http.HttpDataCallback;
import com.evteza.hellokid.manager.LocalManager;
import com.evteza.hellokid.ui.base.FaceUiActivity;
import com.evteza.hellokid.utils.Cat;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the face of the student in the "info" extra (a RegFace): the first face the camera
 * sees is saved, uploaded and its feature sent to the school; then RESULT_OK. Leaving before that
 * gives RESULT_CANCELED.
 */
public class FaceRegisterNewActivity extends FaceUiActivity {
    private static final String TAG = "FaceRegisterNewActivity";

    private RegFace regFace;
    /**
     * Set while a face is on its way to the school, so later frames wait.
     */
    private final AtomicBoolean registering = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_register);
        // Null when the launcher put no "info" extra; initView then fails on regFace.studentName.
        regFace = (RegFace) getIntent().getSerializableExtra("info");
        // Called after setContentView, because initView looks up views and opens the camera.
        initView();
    }

    @Override
    protected void initView() {
        super.initView();
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.preview_text)).setText(getString(R.string.register_face, regFace.studentName));
    }

    @Override
    protected void upLoad(List<LivenessModel> models) {
        super.upLoad(models);
        // compareAndSet lets exactly one frame take the flag; frames with no face, and frames that
        // arrive while a registration is under way, are dropped.
        if (models.isEmpty() || !registering.compareAndSet(false, true)) {
            return;
        }
        LivenessModel model = models.get(0);
        // The photo's path is requested by student id; a null path or a failed save frees the
        // flag, so the next frame tries again.
        File file = LocalManager.getInstance().getImagePath(String.valueOf(regFace.studentId));
        if (file == null || !FileUtils.saveBitmap(file, BitmapUtils.getInstaceBmp(model.getBdFaceImageInstance()))) {
            registering.set(false);
            return;
        }
        // NO_WRAP gives a single-line string, the same flag FaceEntity.getFeatureData decodes
        // with.
        String feature = Base64.encodeToString(model.getFeature(), Base64.NO_WRAP);
        HTTP.uploadImage(this, file, (ok, url) -> {
            if (!ok) {
                registering.set(false);
                return;
            }
            FeatureUpload upload = new FeatureUpload(regFace.studentId, regFace.studentName, feature, url);
            HTTP.request(this, HttpAPI.getCoreService().uploadFaceFeature(upload), new HttpDataCallback<Object>() {
                @Override
                public void onSucceed(Object data) {
                    Cat.i(TAG, "registered: " + regFace);
                    ToastUtils.toast(FaceRegisterNewActivity.this, "录入成功");
                    // The flag stays set on success, so no later frame registers the student a
                    // second time before finish takes effect.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onFailure(HttpData<Object> httpData) {
                    // Keeps the interface's default failure handling, then frees the flag so a
                    // later frame can retry.
                    HttpDataCallback.super.onFailure(httpData);
                    registering.set(false);
                }

                @Override
                public void onError(Throwable t) {
                    HttpDataCallback.super.onError(t);
                    registering.set(false);
                }
            });
        });
    }
}
