/*
 * Dispatches page messages, chosen by the msg string, to native actions. Most of them run on the
 * HomeActivity hosting the web view and report through a BiConsumer, which is turned into a JSON
 * object with the keys status and result and passed to the page's callback. Login data is decoded
 * and saved into LocalManager's key-value store before a ReLoginEvent is posted, and web messages
 * are forwarded on the EventBus. The instance registers itself with EventBus when it is built. A
 * page may set one global callback that receives each NativeMsg event as JSON, and may hand a back
 * handler callback to the web view.
 */
package com.evteza.hellokid.js;

import android.util.Log;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

import com.baidu.idl.face.main.utils.ContextUtils;
import com.baidu.idl.face.main.utils.ThreadUtils;
import com.evteza.hellokid.bean.LoginInfo;
import com.evteza.hellokid.bean.RegFace;
import com.evteza.hellokid.bean.ReqApkInstall;
import com.evteza.hellokid.bean.ReqAtten;
import com.evteza.hellokid.event.NativeMsg;
import com.evteza.hellokid.event.ReLoginEvent;
import com.evteza.hellokid.event.WebMsg;
import com.evteza.hellokid.http.gson.GsonHolder;
import com.evteza.hellokid.manager.LocalManager;
import com.evteza.hellokid.ui.HomeActivity;
import com.evteza.hellokid.utils.Cat;
import com.evteza.hellokid.view.X5WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// js消息处理
public class JsMsgHandler implements JsInterface.JSMsgHandler {
    private final WeakReference<X5WebView> reference;

    public JsMsgHandler(WeakReference<X5WebView> reference) {
        this.reference = reference;
        // Subscribing here means onNativeMsgEvent starts receiving NativeMsg posts as soon as the
        // handler is built.
        EventBus.getDefault().register(this);
    }

    public X5WebView getWebView() {
        return reference.get();
    }

    // 获取webView所在的Activity
    public <T extends FragmentActivity> T getActivity(Class<T> clz) {
        // Returns null once the web view has been collected; otherwise ContextUtils resolves the
        // view's context to an activity of the requested class.
        X5WebView webView = getWebView();
        if (webView != null) {
            return ContextUtils.getActivity(webView.getContext(), clz);
        }
        return null;
    }

    private static final String TAG = "JhqmJSMsgHandler";

    // 去设置
    private void goSetting(BiConsumer<Boolean, String> result) {
        // Unlike the other actions, this reports true even when the activity is finishing and
        // goSetting is skipped. It reports false only when no HomeActivity is found.
        HomeActivity activity = getActivity(HomeActivity.class);
        if (activity != null) {
            ThreadUtils.runOnMain(() -> {
                if (!activity.isFinishing()) {
                    activity.goSetting();
                }
                result.accept(true, null);
            });
        } else {
            result.accept(false, null);
        }
    }

    // 去考勤
    private void faqikaoqin(ReqAtten atten, BiConsumer<Boolean, String> result) {
        HomeActivity activity = getActivity(HomeActivity.class);
        if (activity != null) {
            // The activity is looked up on the calling thread but used on the main thread, so
            // isFinishing is checked again there. faQiKaoQin receives the result callback to
            // report completion.
            ThreadUtils.runOnMain(() -> {
                if (!activity.isFinishing()) {
                    activity.faQiKaoQin(atten, result);
                } else {
                    result.accept(false, "界面退出");
                }
            });
        } else {
            // With no host activity, this failure carries a null message, while registerFace and
            // the actions below send an exit message instead.
            result.accept(false, null);
        }
    }

    // 发起注册
    private void registerFace(RegFace face, BiConsumer<Boolean, String> result) {
        HomeActivity activity = getActivity(HomeActivity.class);
        if (activity != null) {
            ThreadUtils.runOnMain(() -> {

                if (!activity.isFinishing()) {
                    activity.registerFace(face, result);
                } else {
                    result.accept(false, "界面退出");
                }
            });
        } else {
            result.accept(false, "界面退出了");
        }
    }

    // 激活百度
    private void activateBd(BiConsumer<Boolean, String> result) {
        HomeActivity activity = getActivity(HomeActivity.class);
        if (activity != null) {
            ThreadUtils.runOnMain(() -> {

                if (!activity.isFinishing()) {
                    activity.activateBd(result);
                } else {
                    result.accept(false, "界面退出");
                }
            });
        } else {
            result.accept(false, "界面退出了");
        }
    }

    // 安装apk
    private void installApk(String apkname, String apkurl, BiConsumer<Boolean, String> result) {
        HomeActivity activity = getActivity(HomeActivity.class);
        if (activity != null) {
            ThreadUtils.runOnMain(() -> {

                if (!activity.isFinishing()) {
                    activity.installApk(apkname, apkurl, result);
                } else {
                    result.accept(false, "界面退出");
                }
            });
        } else {
            result.accept(false, "界面退出了");
        }
    }

    /**
     * Set and cleared only by the nativeHandler message, and it holds at most one page callback,
     * so a second set replaces the first.
     */
    private ValueCallback<String> globalCallback = null;

    /**
     * Runs on the main thread. Events that arrive while no callback is set are dropped, not
     * queued.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNativeMsgEvent(NativeMsg msg) {
        if (globalCallback != null && msg != null) {
            globalCallback.onReceiveValue(GsonHolder.getGson().toJson(msg));
        }
    }

    @Override
    public String onJSMSG(String msg, String info, ValueCallback<String> callback) {
        // A null msg falls through to the final else, which logs it and answers null.
        if (msg != null) {
            if ("goSetting".equals(msg)) {
                // The reply is a JSON object with the keys status and result, sent whenever the
                // activity side reports.
                goSetting((status, result) -> {

                    Map<String,Object> data = new HashMap<>();
                    data.put("status", status);
                    data.put("result", result);

                    callback.onReceiveValue(GsonHolder.getGson().toJson(data));
                });
            } else if ("onLogin".equals(msg)) {
                // If info decodes to null, for example when info is null or empty, reading the
                // token throws and JsInterface logs the exception. When user is present its
                // schoolId is unboxed, so it must not be null.
                LoginInfo loginfo = GsonHolder.getGson().fromJson(info, LoginInfo.class);
                // 保存登录信息
                Log.i(TAG, "onJSMSG: "+loginfo);
                LocalManager.getInstance().kv.encode("net_token", loginfo.token);
                if (loginfo.user != null) {
                    LocalManager.getInstance().kv.encode("schoolId", loginfo.user.schoolId.intValue());
                    LocalManager.getInstance().kv.encode("userId", loginfo.user.id);
                    LocalManager.getInstance().kv.encode("faceType", loginfo.user.faceType);
                    LocalManager.getInstance().kv.encode("FACE_THRESHOLD", loginfo.user.faceThreshold);
                    LocalManager.getInstance().setFaceThreshold(loginfo.user.faceThreshold);
                }

                // login事件
                EventBus.getDefault().post(new ReLoginEvent());

                // Answering with null means no payload, and JsInterface turns that into undefined
                // in the page.
                callback.onReceiveValue(null);
            } else if ("webmsg".equals(msg)) {
                WebMsg webMsg = GsonHolder.getGson().fromJson(info, WebMsg.class);
                EventBus.getDefault().post(webMsg);
                callback.onReceiveValue(null);
            } else if ("nativeHandler".equals(msg)) {
                // Any info other than "set", including null, clears the global callback. This
                // branch never answers the callback; it is only kept for later NativeMsg events.
                if ("set".equals(info)) {
                    globalCallback = callback;
                } else {
                    globalCallback = null;
                }
            } else if ("fqkq".equals(msg)) {
                Log.i(TAG, "onJSMSG: fqkq: " + info);
                // The raw info is logged before it is decoded as ReqAtten, and the activity
                // reports completion later through the lambda.
                faqikaoqin(GsonHolder.getGson().fromJson(info, ReqAtten.class), (status, result) -> {
                    Map<String,Object> data = new HashMap<>();
                    data.put("status", status);
                    data.put("result", result);

                    callback.onReceiveValue(GsonHolder.getGson().toJson(data));
                });
            }  else if ("registerFace".equals(msg)) {
                registerFace(GsonHolder.getGson().fromJson(info, RegFace.class), (status, result)-> {
                    Map<String,Object> data = new HashMap<>();
                    data.put("status", status);
                    data.put("result", result);

                    callback.onReceiveValue(GsonHolder.getGson().toJson(data));
                });
            } else if ("backHandler".equals(msg)) {
                X5WebView webView = getWebView();
                if (webView != null) {
                    // Same set-or-clear rule as nativeHandler. If the web view is gone, nothing
                    // changes and no answer is sent.
                    if ("set".equals(info)) {
                        webView.setBackHandler(callback);
                    } else {
                        webView.setBackHandler(null);
                    }
                }
            } else if ("activateBd".equals(msg)) {
                activateBd((status, result)-> {
                    Map<String,Object> data = new HashMap<>();
                    data.put("status", status);
                    data.put("result", result);

                    callback.onReceiveValue(GsonHolder.getGson().toJson(data));
                });
            } else if("installApk".equals(msg)) {
                // info must decode to a ReqApkInstall, and only its name and url are passed on.
                ReqApkInstall apkInstall = GsonHolder.getGson().fromJson(info, ReqApkInstall.class);
                installApk(apkInstall.name, apkInstall.url, (status, result)-> {
                    Map<String,Object> data = new HashMap<>();
                    data.put("status", status);
                    data.put("result", result);

                    callback.onReceiveValue(GsonHolder.getGson().toJson(data));
                });
            } else {
                // Unknown messages are logged and answered with null, so the page still gets a
                // reply when a callback exists.
                Cat.w(TAG, "onjsmsg1: " + msg + "/" + info);
                if (callback != null) {
                    callback.onReceiveValue(null);
                }
            }
        } else {
            Cat.w(TAG, "onjsmsg2: " + msg + "/" + info);
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }

        // Every branch returns null synchronously, and answers reach the page only through the
        // callback.
        return null;
    }
}
