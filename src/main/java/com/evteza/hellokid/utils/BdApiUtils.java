/*
 * Sets up the face SDK for the app and keeps its search store in step with the local face
 * database. preInit loads the saved settings and stores camera 0 and its orientation if no RGB
 * camera has been chosen yet. init and activate both report license results and write the shared
 * volatile isActivated flag that isBdActivated reads. pushFaceList moves stored features into the
 * SDK's FaceSearch on the SDK's FaceQueue, holding a lock on that object for the whole batch.
 */
package com.evteza.hellokid.utils;

import android.content.Context;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.idl.face.main.activity.FaceSDKManager;
import com.baidu.idl.face.main.utils.NetUtil;
import com.baidu.idl.main.facesdk.FaceQueue;
import com.baidu.idl.main.facesdk.FaceSearch;
import com.baidu.idl.main.facesdk.callback.Callback;
import com.example.authlibrary.BdFaceAuth;
import com.example.datalibrary.listener.SdkInitListener;
import com.example.settinglibrary.model.SingleBaseConfig;
import com.example.settinglibrary.utils.ConfigUtils;
import com.evteza.hellokid.facedb.DB;
import com.evteza.hellokid.facedb.entity.FaceEntity;

import java.util.List;
import java.util.function.BiConsumer;

public class BdApiUtils {

    private static final String TAG = "BdApiUtils";
    /**
     * Written from SDK callback threads and read from any thread, hence volatile; stays false
     * until a license result arrives.
     */
    private static volatile boolean isActivated = false;

    private BdApiUtils() {

    }

    /**
     * Run before init so the settings object holds saved or default values; either outcome is only
     * logged, and camera selection runs regardless.
     */
    public static void preInit(Context application) {
        boolean configExit = ConfigUtils.isConfigExit(application);
        boolean isReadSucc = ConfigUtils.initConfig();
        if (configExit && isReadSucc) {
            Cat.i(TAG, "init: 初始配置加载成功");
        } else {
            Cat.i(TAG, "init: 初始配置失败,将重置文件内容为默认配置");
        }

        initRGBCheck();
    }

    @SuppressWarnings("deprecation")
    private static void initRGBCheck() {
        // -1 in the config means no camera has been chosen; any other id is kept, so the choice is
        // made once per config file.
        if (isSetCameraId()) return;

        //打印各相机的方向
        int numberOfCameras = Camera.getNumberOfCameras();
        // Orientations are only logged; the pick that follows is always camera 0, whatever they
        // show.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            Cat.i(TAG, "initRGBCheck: " + i + "/" + info.orientation);
        }

        //默认使用第0个相机
        setRgbCameraId(0);
    }

    @SuppressWarnings("deprecation")
    private static void setRgbCameraId(int bestId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(bestId, info);

        // The same sensor orientation, e.g. 90, is used both to rotate the preview and as the
        // detection direction; modityJson then saves all three values, so isSetCameraId sees them
        // on the next start.
        SingleBaseConfig.getBaseConfig().setRgbVideoDirection(info.orientation);
        SingleBaseConfig.getBaseConfig().setRgbDetectDirection(info.orientation);
        SingleBaseConfig.getBaseConfig().setRBGCameraId(bestId);
        ConfigUtils.modityJson();
    }


    private static boolean isSetCameraId() {
        return SingleBaseConfig.getBaseConfig().getRBGCameraId() != -1;
    }

    /**
     * cb gets true after a license success or false after a failure, each with a fixed message;
     * model load results are ignored. The searcher registered below lets the data library resolve
     * a custom id to the FaceEntity with that id in the local database.
     */
    public static void init(Context context, BiConsumer<Boolean,String> cb) {
        FaceSDKManager.getInstance().init(context, new SdkInitListener() {
            @Override
            public void initStart() {

            }

            @Override
            public void initLicenseSuccess() {
                isActivated = true;
                if (cb != null) {
                    cb.accept(true,"激活成功");
                }
            }

            @Override
            public void initLicenseFail(int errorCode, String msg) {
                isActivated = false;
                if (cb != null) {
                    cb.accept(false,"设备未激活");
                }
            }

            @Override
            public void initModelSuccess() {

            }

            @Override
            public void initModelFail(int errorCode, String msg) {

            }
        });

        com.example.datalibrary.manager.FaceSDKManager.getInstance().setFaceEntitySearcher(new com.example.datalibrary.manager.FaceSDKManager.FaceEntitySearcher() {
            @Override
            public Object getEntityById(int customId) {
               return DB.get().faceDao().getFaceEntityById(customId);
            }
        });
    }

    // 在线激活
    public static void activate(Context context, String key, BiConsumer<Boolean,String> cb) {
        // A null or empty key fails at once without touching the network; here and in the offline
        // branch cb runs on the caller's thread.
        if (TextUtils.isEmpty(key)) {
            isActivated = false;
            if (cb != null) {
                cb.accept(false,"激活失败，联系我们激活设备");
            }
            return;
        }

        if (NetUtil.isNetworkConnected(context)) {
            BdFaceAuth bdFaceAuth = new BdFaceAuth();

            bdFaceAuth.initLicenseOnLine(context, key, new Callback() {
                @Override
                public void onResponse(final int errorCode, final String msg) {
                    // Only error code 0 counts as activated; the SDK's own message is passed on,
                    // and the callback is posted to the main thread.
                    isActivated = errorCode == 0;
                    if (cb != null) {
                        com.baidu.idl.face.main.utils.ThreadUtils.runOnMain(() -> cb.accept(isActivated,msg));
                    }
                }
            });
        } else {
            isActivated = false;
            if (cb != null) {
                cb.accept(false,"激活失败，请保证设备网络通畅");
            }
        }
    }

    public static boolean isBdActivated() {
        return isActivated;
    }

    /**
     * Reads every stored face off the main thread, then pushes them with clearBefore true, so the
     * table is emptied and refilled with those rows while the search store is rebuilt.
     */
    public static void loadDbFaceList(Runnable onFinal) {
        ThreadUtils.runOnWorker(() -> pushFaceList(DB.get().faceDao().getAllFaces(),true,onFinal));
    }

    public static void pushFaceList(List<FaceEntity> faceEntityList,boolean clearBefore) {
        pushFaceList(faceEntityList,clearBefore,null);
    }

    /**
     * onFinal runs on the queue thread after the loop, even when no FaceSearch exists; it is
     * skipped only when an exception reaches the outer catch.
     */
    public static void pushFaceList(List<FaceEntity> faceEntityList,boolean clearBefore,Runnable onFinal) {
        FaceQueue.getInstance().execute(() -> {
            try {
                FaceSearch faceSearch = com.example.datalibrary.manager.FaceSDKManager.getInstance().getFaceSearch();
                if (faceSearch != null) {
                    synchronized (faceSearch) {
                        if (clearBefore) {
                            DB.get().faceDao().deleteAll();
                            faceSearch.featureClear();
                        }

                        if(faceEntityList!=null) {
                            for (FaceEntity faceEntity : faceEntityList) {



                                byte[] feature = faceEntity.getFeatureData();
                                // Entities without feature bytes are neither pushed nor written
                                // back to the database.
                                if (feature == null) continue;

                                try {

                                    int id = faceEntity.getStudentId();
                                    int result = faceSearch.pushPersonById(id, feature);
                                    // A non-zero result leads to deleting that id and pushing once
                                    // more; the retry's result is the one that gets logged.
                                    if (result != 0) {
                                        try {
                                            faceSearch.delPersonById(id);
                                            result = faceSearch.pushPersonById(id, feature);
                                        } catch (Exception e) {

                                        }
                                    }

                                    // The row is inserted whatever the push result was; an
                                    // exception for one entity is logged and the loop moves on to
                                    // the next.
                                    DB.get().faceDao().insert(faceEntity);
                                    Log.i("BdApiUtils", "pushFaceList: "+faceEntity+"/"+result);
                                } catch (Exception e) {
                                    Cat.e(TAG, "addFaceFeatureInfoList: " + faceEntity.getStudentId(), e);
                                }
                            }
                        }
                    }
                }

                if (onFinal != null) {
                    onFinal.run();
                }

            } catch (Exception e) {
                Cat.e(TAG, "pushFaceList: ", e);
            }
        });
    }
}
