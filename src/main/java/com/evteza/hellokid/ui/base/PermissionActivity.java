/*
 * Base activity that asks for runtime permissions through callbacks and can float a bar at the top
 * of the screen that describes a permission. A single-permission request first checks the current
 * grant. It then lets the caller run its own step through onPreRequest before the system dialog,
 * and ends with onGranted or onDenied followed by onFinal. An array request chains single requests
 * one after another, folding each onFinal into an all-granted flag and a go-to-app-details flag.
 * Only one pending system request callback is held at a time, matched by a freshly generated
 * request code.
 */
package com.evteza.hellokid.ui.base;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.evteza.cloud.campus.R;
import com.evteza.hellokid.utils.ThreadUtils;
import com.google.android.material.internal.ViewUtils;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import java.util.Arrays;
import java.util.function.BiConsumer;

public abstract class PermissionActivity extends RxAppCompatActivity {

    private View permissionBar;
    private WindowManager lastWindowsManager = null;

    private int reqId;
    private BiConsumer<String[], boolean[]> reqCallback;

    /**
     * On API 23 and up the callback is stored and runs later from onRequestPermissionsResult.
     * Below that, every entry is reported granted at once. A second call made before the first
     * result arrives replaces reqId and reqCallback, so the first callback then never runs.
     */
    private void requestPermissions(@NonNull String[] permissions, @NonNull BiConsumer<String[], boolean[]> callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            reqId = View.generateViewId();
            reqCallback = callback;
            requestPermissions(permissions, reqId);
        }else{
            boolean[] result = new boolean[permissions.length];
            Arrays.fill(result, true);
            callback.accept(permissions,result);
        }
    }

    private boolean[] mapGrantResult(int[] grantResults){
        boolean[] result = new boolean[grantResults.length];
        for (int i = 0; i < grantResults.length; i++) {
            result[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return  result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == reqId) {
            if (reqCallback != null) {
                // The field is cleared before the call, because the callback may start the next
                // chained request. That request stores its own callback, and clearing the field
                // afterwards would wipe it.
                BiConsumer<String[], boolean[]> call = reqCallback;
                reqCallback = null;
                call.accept(permissions, mapGrantResult(grantResults));
            }
        }
    }

    public final boolean hasPermission(String permission) {
        // Below API 23 any permission counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean shouldGiveReasonForPermission(String permission){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    private boolean isAllTrue(boolean[] values) {
        for (boolean value : values) {
            if (!value) return false;
        }
        return true;
    }

    public void requestPermission(String permission,PermissionCallback callback) {
        if (hasPermission(permission)) {
            callback.onGranted(permission);
            callback.onFinal(true, false);
        } else {
            callback.onPreRequest(permission,() ->{
                // Read before the dialog so it can be compared with the value read after a
                // refusal.
                boolean preShouldTip = shouldGiveReasonForPermission(permission);
                requestPermissions(new String[]{ permission}, (permissions, granted) -> {
                    if (granted.length > 0 && isAllTrue(granted)) {
                        callback.onGranted(permission);
                        callback.onFinal(true, false);
                    }else{
                        boolean shouldTip = shouldGiveReasonForPermission(permission);
                        // A denial with no rationale both before and after the dialog gives true,
                        // meaning the user is sent to the app details screen. No results at all
                        // mean the request was cancelled: neither granted nor sent there.
                        boolean shouldGoto = granted.length > 0 && shouldGotoAppDetail(preShouldTip,shouldTip);
                        callback.onDenied(permission, shouldGoto);
                        callback.onFinal(false, shouldGoto);
                    }
                });
            });
        }
    }

    public void requestPermission(String[] permission,PermissionCallback callback) {
       requestPermission(permission,callback,0,true, false);
    }

    /**
     * Recursive step: index picks the next permission, and the two flags carry the results so far.
     * With two permissions, the first granted and the second refused with no rationale before or
     * after, the flags become (true,false) and then (false,true), so the caller gets
     * onFinal(false,true). An empty array ends at once with onFinal(true,false).
     */
    private void requestPermission(String[] permission, PermissionCallback callback, int index, boolean isAllGrantedLast, boolean containShouldGoAppDetailLast) {
        boolean finished = index >= permission.length;
        if (finished) {
            callback.onFinal(isAllGrantedLast, containShouldGoAppDetailLast);
        } else {
            requestPermission(permission[index], new PermissionCallback() {
                @Override
                public void onPreRequest(String permission, Runnable nextAction) {
                    if (callback != null) callback.onPreRequest(permission, nextAction);
                }

                @Override
                public void onGranted(String permission) {
                    if (callback != null) callback.onGranted(permission);
                }

                @Override
                public void onDenied(String permission, boolean containShouldGoAppDetail) {
                    if (callback != null) callback.onDenied(permission, containShouldGoAppDetail);
                }

                @Override
                public void onFinal(boolean isAllGranted, boolean containShouldGoAppDetail) {
                    // Each permission's onFinal only advances the chain; the caller's onFinal is
                    // reached once, when index passes the end.
                    requestPermission(permission, callback, index + 1, isAllGrantedLast && isAllGranted, containShouldGoAppDetailLast || containShouldGoAppDetail);
                }
            });
        }
    }

    private String lastName;
    private String lastDesc;

    /**
     * Draws over the top activity, not necessarily this one, and only when both texts are
     * non-empty. The bar is added once and then reused, with later calls only replacing its texts.
     * Its width is the screen width minus 20dp.
     */
    private void showPermissionBar(String name,String desc){
        Activity activity = ActivityUtils.getTopActivity();
        if (activity == null || activity.isFinishing()) return;
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(desc)) {
            // Kept so hidePermissionBar removes the view from the same window manager it was added
            // to.
            WindowManager windowManager = lastWindowsManager = activity.getWindow().getWindowManager();
            if (permissionBar == null) {
                permissionBar = LayoutInflater.from(activity).inflate(R.layout.ui_permission_detail,null);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.gravity = Gravity.TOP;
                params.width = (int) (ScreenUtils.getScreenWidth() - ViewUtils.dpToPx(this, 20));
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                windowManager.addView(permissionBar,params);
            }
            ((TextView)permissionBar.findViewById(R.id.permission_name)).setText(name);
            ((TextView)permissionBar.findViewById(R.id.permission_desc)).setText(desc);
        }
    }

    private final Runnable showPerAction = () -> showPermissionBar(lastName,lastDesc);

    /**
     * Shows the bar after one second on the main thread, unless hidePermissionBar cancels it
     * first. The texts are read only when the action runs, so a newer call also changes what an
     * earlier pending show displays.
     */
    public void showPermissionBarDelay(String name,String desc){
        this.lastName = name;
        this.lastDesc = desc;
        ThreadUtils.runOnMain(showPerAction,1000);
    }

    /**
     * Any pending show is cancelled first. The bar is removed through the remembered window
     * manager if there is one; otherwise the top activity's window manager is used.
     */
    public void hidePermissionBar(){
        ThreadUtils.removeOnMain(showPerAction);
        if (lastWindowsManager != null) {
            lastWindowsManager.removeView(permissionBar);
            lastWindowsManager = null;
            permissionBar = null;
        }else{
            Activity activity = ActivityUtils.getTopActivity();
            if (activity != null) {
                WindowManager windowManager = activity.getWindow().getWindowManager();
                if (permissionBar != null) windowManager.removeView(permissionBar);
            }
            permissionBar = null;
        }

    }

    /**
     * (false,false) gives true; (true,false), (false,true) and (true,true) give false.
     */
    private boolean shouldGotoAppDetail(boolean preShouldTip,boolean thisShouldTip) {
        return !preShouldTip && !thisShouldTip;
    }

    /**
     * onPreRequest must run nextAction, which the default does at once, or the system request
     * never starts and onFinal never fires. When the request does go through, onFinal follows
     * onGranted or onDenied.
     */
    public interface PermissionCallback {

        default void onPreRequest(String permission,Runnable nextAction) {
            nextAction.run();
        }

        default void onGranted(String permission) {
        }

        default void onDenied(String permission, boolean containShouldGoAppDetail) {
        }

        void onFinal(boolean isAllGranted, boolean containShouldGoAppDetail);
    }
}
