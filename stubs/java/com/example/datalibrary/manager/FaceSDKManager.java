// Stand-in for the Baidu face SDK companion library's FaceSDKManager (not served anywhere). Its
// engine is a deterministic image matcher, not a face detector: a frame with any contrast holds
// one face, whose feature is the frame's luminance on a 16x16 grid, centred and scaled to a unit
// vector; FaceSearch scores two features by their correlation. The same picture scores 100,
// another one far less. A matched id becomes the model's user through the FaceEntitySearcher.
package com.example.datalibrary.manager;

import android.content.Context;

import com.baidu.idl.main.facesdk.FaceQueue;
import com.baidu.idl.main.facesdk.FaceSearch;
import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;
import com.baidu.idl.main.facesdk.model.BDFaceSDKConfig;
import com.example.datalibrary.listener.SdkInitListener;
import com.example.datalibrary.model.LivenessModel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FaceSDKManager {
    private static final int GRID = 16;
    private static final FaceSDKManager INSTANCE = new FaceSDKManager();

    /**
     * 0 once the models are loaded.
     */
    public static volatile int initStatus = -1;
    public static volatile boolean initModelSuccess = false;

    private volatile FaceSearch faceSearch;
    private volatile FaceEntitySearcher faceEntitySearcher;

    public interface FaceEntitySearcher {
        Object getEntityById(int customId);
    }

    public static FaceSDKManager getInstance() {
        return INSTANCE;
    }

    public void initModel(Context context, BDFaceSDKConfig config, SdkInitListener listener) {
        if (faceSearch == null) {
            faceSearch = new FaceSearch();
        }
        initStatus = 0;
        listener.initModelSuccess();
    }

    /**
     * Null until the models are loaded.
     */
    public FaceSearch getFaceSearch() {
        return faceSearch;
    }

    public void setFaceEntitySearcher(FaceEntitySearcher faceEntitySearcher) {
        this.faceEntitySearcher = faceEntitySearcher;
    }

    /**
     * Finds the faces in an NV21 camera frame on the FaceQueue thread and hands their models to
     * the callback there: none before the models are loaded or in a frame without contrast.
     */
    public void onDetectCheck(byte[] nv21, int width, int height, Consumer<List<LivenessModel>> callback) {
        FaceQueue.getInstance().execute(() -> {
            List<LivenessModel> models = new ArrayList<>();
            byte[] feature = initStatus == 0 ? extractFeature(nv21, width, height) : null;
            if (feature != null) {
                LivenessModel model = new LivenessModel();
                model.setBdFaceImageInstance(new BDFaceImageInstance(nv21, width, height));
                model.setFeature(feature);
                FaceSearch.Match match = faceSearch.search(feature);
                FaceEntitySearcher searcher = faceEntitySearcher;
                if (match != null && searcher != null) {
                    model.setFeatureScore(match.score);
                    model.setUser(searcher.getEntityById(match.id));
                }
                models.add(model);
            }
            callback.accept(models);
        });
    }

    private static byte[] extractFeature(byte[] nv21, int width, int height) {
        double[] cells = new double[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                cells[(y * GRID / height) * GRID + x * GRID / width] += nv21[y * width + x] & 0xff;
            }
        }
        double mean = 0;
        for (double cell : cells) mean += cell / cells.length;
        double norm = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] -= mean;
            norm += cells[i] * cells[i];
        }
        if (norm < 1e-6) return null;
        ByteBuffer feature = ByteBuffer.allocate(FaceSearch.FEATURE_BYTES);
        for (double cell : cells) feature.putFloat((float) (cell / Math.sqrt(norm)));
        return feature.array();
    }
}
