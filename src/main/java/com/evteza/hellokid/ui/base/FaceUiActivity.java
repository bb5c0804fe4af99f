package com.evteza.hellokid.ui.base;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.baidu.idl.face.main.activity.BaseActivity;
import com.example.datalibrary.manager.FaceSDKManager;
import com.example.datalibrary.model.LivenessModel;
import com.example.settinglibrary.model.SingleBaseConfig;
import com.evteza.hellokid.utils.Cat;

import java.util.List;

/**
 * Camera and engine plumbing of the face screens. initView opens the RGB camera chosen in
 * SingleBaseConfig; each preview frame goes through the face engine, and the faces it found reach
 * upLoad on the engine's thread.
 */
@SuppressWarnings("deprecation")
public abstract class FaceUiActivity extends BaseActivity implements Camera.PreviewCallback {
    private static final String TAG = "FaceUiActivity";
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    /**
     * The faces of the latest frame.
     */
    protected volatile List<LivenessModel> lastModels;
    private Camera rgbCamera;
    private Camera nirCamera;
    private int previewWidth;
    private int previewHeight;

    protected void initView() {
        try {
            rgbCamera = Camera.open(SingleBaseConfig.getBaseConfig().getRBGCameraId());
            Camera.Parameters parameters = rgbCamera.getParameters();
            parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
            rgbCamera.setParameters(parameters);
            Camera.Size size = rgbCamera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            rgbCamera.setPreviewTexture(new SurfaceTexture(0));
            rgbCamera.setPreviewCallback(this);
            rgbCamera.startPreview();
        } catch (Exception e) {
            Cat.e(TAG, "open camera: ", e);
        }
    }

    /**
     * Shows the infrared camera, the one beside the RGB camera, on the given view.
     */
    protected void openNirCamera(TextureView textureView) {
        if (nirCamera != null || Camera.getNumberOfCameras() < 2) {
            return;
        }
        try {
            nirCamera = Camera.open(SingleBaseConfig.getBaseConfig().getRBGCameraId() == 0 ? 1 : 0);
            nirCamera.setPreviewTexture(textureView.getSurfaceTexture());
            nirCamera.startPreview();
        } catch (Exception e) {
            Cat.e(TAG, "openNirCamera: ", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        FaceSDKManager.getInstance().onDetectCheck(data, previewWidth, previewHeight, this::upLoad);
    }

    /**
     * The faces of one frame, on the engine's thread.
     */
    protected void upLoad(List<LivenessModel> models) {
        this.lastModels = models;
    }

    @Override
    protected void onDestroy() {
        for (Camera camera : new Camera[]{rgbCamera, nirCamera}) {
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            }
        }
        rgbCamera = null;
        nirCamera = null;
        super.onDestroy();
    }
}
