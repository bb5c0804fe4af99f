/*
 * Hosts the attendance web page in an X5WebView and runs the native work that page asks for
 * through WebMsg events: device activation, face-library loading, attendance re-upload, log upload
 * and exit. Activation runs in steps. activateBd checks the SDK and, if needed, fetches an
 * activation code from the server. initListener then loads the face model, and initDBApi fills the
 * face library from paged server requests when online or from the local database when offline. The
 * flags faceListLoaded, offlineFaceLibLoad and tipWelcome stop these steps from repeating, and a
 * ReLoginEvent clears them. faQiKaoQin and registerFace check activation and permissions, start a
 * camera activity and park the caller's callback in a field, which onActivityResult calls once.
 */
package com.evteza.hellokid.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.baidu.idl.face.main.activity.BaseActivity;
import com.baidu.idl.face.main.utils.NetUtil;
import com.baidu.idl.main.facesdk.utils.FaceUtils;
import com.example.datalibrary.listener.SdkInitListener;
import com.example.datalibrary.manager.FaceSDKManager;
import com.example.datalibrary.utils.ToastUtils;
import com.example.settinglibrary.GateLensSettingsActivity;
import com.example.settinglibrary.model.SingleBaseConfig;
import com.evteza.cloud.campus.R;
import com.evteza.hellokid.MyApplication;
import com.evteza.hellokid.bean.ActiveCode;
import com.evteza.hellokid.bean.RegFace;
import com.evteza.hellokid.bean.ReqAtten;
import com.evteza.hellokid.bean.ReqFaceFeature;
import com.evteza.hellokid.event.ConnectStatus;
import com.evteza.hellokid.event.NativeMsg;
import com.evteza.hellokid.event.ReLoginEvent;
import com.evteza.hellokid.event.WebMsg;
import com.evteza.hellokid.facedb.entity.FaceEntity;
import com.evteza.hellokid.http.HTTP;
import com.evteza.hellokid.http.HttpAPI;
import com.evteza.hellokid.http.HttpData;
import com.evteza.hellokid.http.HttpDataCallback;
import com.evteza.hellokid.http.Pager;
import com.evteza.hellokid.js.JsInterface;
import com.evteza.hellokid.ui.base.PermissionActivity;
import com.evteza.hellokid.utils.ApkInstaller;
import com.evteza.hellokid.utils.AppUtils;
import com.evteza.hellokid.utils.AttenUtils;
import com.evteza.hellokid.utils.BdApiUtils;
import com.evteza.hellokid.utils.Cat;
import com.evteza.hellokid.utils.ThreadUtils;
import com.evteza.hellokid.view.X5WebView;

import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseActivity {
    private static final String TAG = "HomeActivity";

    /**
     * Request codes that tell the two camera screens apart in onActivityResult; the settings
     * screen uses 104 instead.
     */
    private static final int req_FQKQ = 548;
    private static final int req_RegFace = 682;

    private Context mContext;
    private X5WebView webView;
    /**
     * Blocks a second attendance screen from opening while one is up; faQiKaoQin sets it when it
     * launches the screen, and only onResume clears it.
     */
    private boolean isClickActivity = false;
    /**
     * Elapsed-realtime of the last unhandled back press, used for the double-press exit.
     */
    private long lastPressed;
    /**
     * True while an attendance upload is running, so reuploadAtten never starts two at once.
     */
    private boolean isAttenSyncing = false;

    /**
     * Callbacks held across startActivityForResult; onActivityResult nulls each one before calling
     * it, so it fires at most once.
     */
    private BiConsumer<Boolean, String> fqkqCallback;
    private BiConsumer<Boolean, String> regFaceCallback;

    /**
     * tipWelcome limits the welcome toast to once per login, and initLisOK lets only the first
     * initModelSuccess of an initListener call go on to initDBApi. faceListLoaded becomes true
     * after the last server page arrives. offlineFaceLibLoad becomes true after the local database
     * load.
     */
    private boolean tipWelcome = false;
    private boolean initLisOK = false;
    private boolean faceListLoaded = false;
    private boolean offlineFaceLibLoad = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        mContext = this;

        BdApiUtils.preInit(this);

        webView = findViewById(R.id.webView);

        // Page scripts reach the native side through this object under the name androidinfo.
        JsInterface ji = new JsInterface(webView);
        webView.addJavascriptInterface(ji, "androidinfo");

        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Starting false means the first ConnectStatus with connect set reloads the page.
        faceListLoaded = false;
        reloadPage();
    }

    /**
     * Picks the online or the offline page from connectivity at the moment of the call.
     */
    private void reloadPage() {
        Log.i(TAG, "reloadPage: https://m.attendance.example/");
        if (NetUtil.isNetworkConnected(this)) {
            webView.loadUrl("https://m.attendance.example/");
        } else {
            webView.loadUrl("https://m.attendance.example/unisc/h5/");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectStatsChanged(ConnectStatus status) {
        // If the network comes back before the face list has fully loaded, the online page is
        // loaded again.
        if (status.connect && !faceListLoaded) {
            reloadPage();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebMsgEvent(WebMsg webMsg) {
        Log.i(TAG, "onWebMsgEvent: " + webMsg);
        if ("homeload".equals(webMsg.cmd)) {
            // The newBdStatus message is posted whatever the outcome; only a success shows the
            // welcome toast, and only once until the next ReLoginEvent.
            activateBd((b, s) -> {
                EventBus.getDefault().post(new NativeMsg("newBdStatus", null));
                if (b && !tipWelcome) {
                    tipWelcome = true;
                    ToastUtils.toast(mContext, "欢迎使用幼儿园考勤");
                }
            });
        } else if ("reloadFaceLib".equals(webMsg.cmd)) {
            loadFaceList(null);
        } else if ("uploadLog".equals(webMsg.cmd)) {
            AppUtils.uploadLog();
            ToastUtils.toast(mContext, "正在收集日志");
        } else if ("uploadAtten".equals(webMsg.cmd)) {
            reuploadAtten();
        } else if ("exitApp".equals(webMsg.cmd)) {
            this.finish();
        }
    }

    /**
     * If the SDK is not yet activated, BdApiUtils.init runs first: on success the model and face
     * library load through initListener, and on failure reqActivateDevice gets a code from the
     * server. When the SDK is already activated, the face library is reloaded only if it has not
     * finished loading; otherwise success is reported at once. The already-activated path also
     * starts an attendance re-upload. action may be null.
     */
    public void activateBd(BiConsumer<Boolean, String> action) {
        if (!BdApiUtils.isBdActivated()) {
            BdApiUtils.init(this, (b, s) -> {
                if (b) {
                    initListener(action); // 初始化分两步，sdk激活/人脸库同步
                } else {
                    reqActivateDevice(action);
                }
            });
        } else {
            if (!faceListLoaded) {
                initListener(action); // 初始化分两步，sdk激活/人脸库同步
            } else if (action != null) {
                action.accept(true, "已激活");
            }
            reuploadAtten();
        }
    }

    /**
     * Clears the per-login flags, so the next homeload reloads the face library and shows the
     * welcome toast again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReLoginEvent(ReLoginEvent event) {
        faceListLoaded = false;
        tipWelcome = false;
        offlineFaceLibLoad = false;
    }

    /**
     * Fetches an activation code from the server and activates with it; on success the flow
     * continues in initListener. Server failures and network errors reach action as false with a
     * message, after the default callback handling runs.
     */
    private void reqActivateDevice(BiConsumer<Boolean, String> action) {
        HTTP.request(MyApplication.getInstance(), HttpAPI.getCoreService().getActiveCode(), new HttpDataCallback<ActiveCode>() {
            @Override
            public void onSucceed(ActiveCode resp) {
                BdApiUtils.activate(MyApplication.getInstance(), resp.activationCode, (b, s) -> {
                    if (b) {
                        initListener(action);
                    } else {
                        Cat.i(TAG, "activate err: " + resp.activationCode + "/" + s);
                        if (action != null) {
                            action.accept(false, s);
                        }
                    }
                });
            }

            @Override
            public void onFailure(HttpData<ActiveCode> httpData) {
                HttpDataCallback.super.onFailure(httpData);
                if (action != null) {
                    action.accept(false, httpData.getMessage());
                }
            }

            @Override
            public void onError(Throwable t) {
                HttpDataCallback.super.onError(t);
                if (action != null) {
                    action.accept(false, "网络错误");
                }
            }
        });
    }

    /**
     * The flag is cleared only by the upload's completion callback, so calls made while an upload
     * runs are dropped rather than queued.
     */
    private void reuploadAtten() {
        if (!isAttenSyncing) {
            isAttenSyncing = true;
            AttenUtils.uploadNotSyncAttendance(() -> {
                isAttenSyncing = false;
            });
        }
    }

    /**
     * A non-zero FaceSDKManager.initStatus means the model has to be loaded, and the face library
     * loads only after initModelSuccess. With status zero the model is treated as ready and the
     * library loads at once.
     */
    private void initListener(BiConsumer<Boolean, String> result) {
        Log.i(TAG, "initListener: ");

        // Reset before initModel so that the first success callback of this call runs initDBApi;
        // any later success callback only sets the flags.
        initLisOK = false;

        if (FaceSDKManager.initStatus != 0) {
            FaceSDKManager.getInstance().initModel(mContext, FaceUtils.getInstance().getBDFaceSDKConfig(), new SdkInitListener() {
                @Override
                public void initStart() {
                }

                @Override
                public void initLicenseSuccess() {
                }

                @Override
                public void initLicenseFail(int errorCode, String msg) {
                    Log.i(TAG, "initLicenseFail: " + errorCode + "/" + msg);
                }

                @Override
                public void initModelSuccess() {
                    if (!initLisOK) {
                        Log.i(TAG, "initModelSuccess: ...");
                        initDBApi(result);
                    }
                    FaceSDKManager.initModelSuccess = true;
                    initLisOK = true;
                }

                @Override
                public void initModelFail(int errorCode, String msg) {
                    FaceSDKManager.initModelSuccess = false;
                    // Error code -12 skips the toast but is still reported to result as a failure.
                    if (errorCode != -12) {
                        ToastUtils.toast(mContext, "模型加载失败，请尝试重启应用");
                    }
                    if (result != null) {
                        result.accept(false, "模型加载失败");
                    }
                }
            });
        } else {
            initDBApi(result);
            FaceSDKManager.initModelSuccess = true;
        }
    }

    private void loadFaceList(BiConsumer<Boolean, String> result) {
        Log.i(TAG, "loadFaceList: ...");
        // A full reload always starts at page 1.
        loadFaceList(1, result);
    }

    /**
     * Requests one page (with 800 as the second argument), pushes its faces, and recurses while
     * has_more is set. pushFaceList receives true only for page 1. Example: if pages 1 and 2 have
     * has_more true and page 3 false, there are three requests and result is called once, after
     * page 3. A failure on any page ends the chain, calls result with false and leaves
     * faceListLoaded false.
     */
    private void loadFaceList(int page, BiConsumer<Boolean, String> result) {
        Log.i(TAG, "loadFaceList: " + page);
        ReqFaceFeature feature = new ReqFaceFeature(page, 800);
        HTTP.request(MyApplication.getInstance(), HttpAPI.getCoreService().getFeatureList(feature), new HttpDataCallback<Pager<FaceEntity>>() {
            @Override
            public void onSucceed(Pager<FaceEntity> resp) {
                BdApiUtils.pushFaceList(resp.data, (page == 1));
                if (resp.has_more) {
                    HomeActivity.this.loadFaceList(page + 1, result);
                } else {
                    faceListLoaded = true;
                    if (result != null) {
                        result.accept(true, "加载完成");
                    }
                }
            }

            @Override
            public void onFailure(HttpData<Pager<FaceEntity>> httpData) {
                HttpDataCallback.super.onFailure(httpData);
                if (result != null) {
                    result.accept(false, "网络错误");
                }
            }

            @Override
            public void onError(Throwable t) {
                HttpDataCallback.super.onError(t);
                if (result != null) {
                    result.accept(false, "网络错误");
                }
            }
        });
    }


    /**
     * Online, the library always comes from the server. Offline, the local database is read only
     * once per login; after that, calls report success straight away. The offline path shows its
     * own welcome toast.
     */
    private void initDBApi(BiConsumer<Boolean, String> result) {
        if (NetUtil.isNetworkConnected(this)) {
            loadFaceList(result);
        } else {
            if (!offlineFaceLibLoad) {
                BdApiUtils.loadDbFaceList(() -> {
                    offlineFaceLibLoad = true;
                    ToastUtils.toast(mContext, "欢迎使用幼儿园考勤");
                    if (result != null) {
                        result.accept(true, "加载完成");
                    }
                });
            } else if (result != null) {
                result.accept(true, "加载完成");
            }
        }
    }

    /**
     * Non-null while a download and install is running; a second installApk call during that time
     * returns without ever calling its result.
     */
    private ApkInstaller.ApkInstallTask installTask = null;
    public void installApk(String apkName, String apkUrl, BiConsumer<Boolean, String> result) {
        Log.i(TAG, "installApk: " + apkName + "/" + apkUrl);
        if (installTask != null) {
            return;
        }

        installTask = ApkInstaller.downloadAndInstall(this, apkUrl, apkName, (b, s) -> {
            installTask = null;
            if (result != null) {
                result.accept(b, s);
            }
        });
    }

    @Override
    protected void onResume() {
        // Lets attendance be started again once this activity is back in front, for example after
        // FaceOneToNActivity closes.
        isClickActivity = false;
        super.onResume();
        // A running install task is asked to check its pending work each time the activity
        // resumes.
        if (installTask != null) {
            installTask.checkPendingTask();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Unregisters the installer's receiver when the activity is destroyed.
        ApkInstaller.unregisterReceiver();
    }

    @Override
    public void onBackPressed() {
        // A back handler set by the web page takes priority. Otherwise two presses within 1200 ms
        // exit. Example: a press at 5000 then one at 5900 differ by 900, so the app exits; a
        // second press at 6500 instead shows the toast and becomes the new reference time.
        if (webView.hasBackHandler()) {
            webView.runBackHandler();
        } else {
            if (SystemClock.elapsedRealtime() - lastPressed < 1200) {
                super.onBackPressed();
            } else {
                ToastUtils.toast(this, "再按一次退出");
            }
            lastPressed = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Passes the current camera direction, mirror and camera-id settings as extras; request 104
     * reaches only webView.onActivityResult here.
     */
    public void goSetting() {
        Intent intent = new Intent(this, GateLensSettingsActivity.class);
        intent.putExtra("rgbRevert", SingleBaseConfig.getBaseConfig().getRgbRevert());
        intent.putExtra("rgbDetectDirection", SingleBaseConfig.getBaseConfig().getRgbDetectDirection());
        intent.putExtra("mirrorDetectRGB", SingleBaseConfig.getBaseConfig().getMirrorDetectRGB());
        intent.putExtra("nirDetectDirection", SingleBaseConfig.getBaseConfig().getNirDetectDirection());
        intent.putExtra("mirrorDetectNIR", SingleBaseConfig.getBaseConfig().getMirrorDetectNIR());
        intent.putExtra("rgbVideoDirection", SingleBaseConfig.getBaseConfig().getRgbVideoDirection());
        intent.putExtra("mirrorVideoRGB", SingleBaseConfig.getBaseConfig().getMirrorVideoRGB());
        intent.putExtra("nirVideoDirection", SingleBaseConfig.getBaseConfig().getNirVideoDirection());
        intent.putExtra("mirrorVideoNIR", SingleBaseConfig.getBaseConfig().getMirrorVideoNIR());
        intent.putExtra("rbgCameraId", SingleBaseConfig.getBaseConfig().getRBGCameraId());
        startActivityForResult(intent, 104);
    }

    /**
     * callback must be non-null, since it is called directly on every failure path. The attendance
     * screen receives atten.id, and the callback is stored for onActivityResult.
     */
    public void faQiKaoQin(ReqAtten atten, BiConsumer<Boolean, String> callback) {
        Cat.i(TAG, "faQiKaoQin: " + atten);

        if (!BdApiUtils.isBdActivated()) {
            callback.accept(false, "设备未激活，请激活后重试");
            return;
        }

        // Both permissions are requested together, and onPreRequest shows an explanation bar
        // matching whichever permission is about to be asked for.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        requestPermission(permissions, new PermissionActivity.PermissionCallback() {
            @Override
            public void onPreRequest(String permName, Runnable realRequestAction) {
                PermissionActivity.PermissionCallback.super.onPreRequest(permName, realRequestAction);
                hidePermissionBar();

                if (Manifest.permission.CAMERA.equals(permName)) {
                    showPermissionBarDelay("摄像头权限使用说明", "需要使用摄像头进行人脸识别，需要使用摄像头权限");
                } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permName)) {
                    showPermissionBarDelay("位置权限使用说明", "需要获取位置信息进行考勤，需要使用位置权限");
                }
            }

            @Override
            public void onFinal(boolean isAllGranted, boolean containShouldGoAppDetail) {
                hidePermissionBar();
                if (isAllGranted) {
                    if (isClickActivity) {
                        return;
                    }
                    isClickActivity = true;

                    Intent intent = new Intent(HomeActivity.this, FaceOneToNActivity.class);
                    intent.putExtra("kqId", atten.id);
                    startActivityForResult(intent, req_FQKQ);

                    fqkqCallback = callback;
                } else {
                    callback.accept(false, "发起考勤需要摄像头和位置权限");
                    // When a permission can only be granted from the system settings, the app
                    // details page opens 1000 ms later with a toast.
                    if (containShouldGoAppDetail) {
                        ThreadUtils.runOnMain(() -> {
                            com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
                            ToastUtils.toast(HomeActivity.this, "发起考勤需要摄像头和位置权限");
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * Same flow as faQiKaoQin but needs only the camera; the callback is stored before the
     * registration screen is launched, and the RegFace is passed as the info extra.
     */
    public void registerFace(RegFace face, BiConsumer<Boolean, String> callback) {
        Cat.i(TAG, "registerFace: " + face);

        if (!BdApiUtils.isBdActivated()) {
            callback.accept(false, "设备未激活，请激活后重试");
            return;
        }

        requestPermission(Manifest.permission.CAMERA, new PermissionActivity.PermissionCallback() {
            @Override
            public void onPreRequest(String permName, Runnable realRequestAction) {
                PermissionActivity.PermissionCallback.super.onPreRequest(permName, realRequestAction);
                hidePermissionBar();

                showPermissionBarDelay("摄像头权限使用说明", "需要使用摄像头进行人脸注册，需要使用摄像头权限");
            }

            @Override
            public void onFinal(boolean isAllGranted, boolean containShouldGoAppDetail) {
                hidePermissionBar();
                if (isAllGranted) {
                    regFaceCallback = callback;

                    Intent intent = new Intent(HomeActivity.this, FaceRegisterNewActivity.class);
                    intent.putExtra("info", face);
                    startActivityForResult(intent, req_RegFace);
                } else {
                    callback.accept(false, "需要摄像头权限注册人脸");
                    if (containShouldGoAppDetail) {
                        ThreadUtils.runOnMain(() -> {
                            com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
                            ToastUtils.toast(HomeActivity.this, "需要摄像头权限注册人脸");
                        }, 1000);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The web view sees every result first. A registration counts as done only with RESULT_OK,
        // while the attendance screen is always reported as completed whatever its result code.
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
        if (requestCode == req_RegFace) {
            if (regFaceCallback != null) {
                BiConsumer<Boolean, String> cb = regFaceCallback;
                regFaceCallback = null;
                cb.accept((resultCode == Activity.RESULT_OK), (resultCode == Activity.RESULT_OK) ? "录入完成" : "未录入");
            }
        } else if (requestCode == req_FQKQ) {
            if (fqkqCallback != null) {
                BiConsumer<Boolean, String> cb = fqkqCallback;
                fqkqCallback = null;
                cb.accept(true, "操作完成");
            }
        }
    }
}
