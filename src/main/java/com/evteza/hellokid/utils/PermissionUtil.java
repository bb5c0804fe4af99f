/*
 * Asks the user for runtime permissions one at a time through the utilcode PermissionUtils request
 * flow, then reports the merged outcome to a single callback. The array entry point starts a
 * recursive chain. Each step requests one permission, appends that step's granted, denied-forever
 * and denied lists to three shared accumulators, and only then moves to the next index, so the
 * requests run strictly in sequence. The single-permission path returns at once when there is no
 * top activity or the permission is already held, and otherwise posts the request to the main
 * thread.
 */
package com.evteza.hellokid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {
    private static final String TAG = PermissionUtil.class.getSimpleName();

    private PermissionUtil() {
    }

    /**
     * The index advances only inside the callback of the previous request. When index reaches the
     * array length, all-granted is computed as granted count equal to array length. For example,
     * three permissions with two granted reports false.
     */
    private static void requestPermission(String[] permission, int index, boolean isGranted,
                                          List<String> hasBeenGrantedPermissions,
                                          List<String> hasBeenDeniedForeverAndDeniedPermissions,
                                          List<String> hasBeenDeniedPermissions,
                                          final PermissionUtils.SingleCallback listener) {
        if (index >= permission.length) {
            if (listener != null) {
                listener.callback(hasBeenGrantedPermissions.size() == permission.length,
                        hasBeenGrantedPermissions, hasBeenDeniedForeverAndDeniedPermissions, hasBeenDeniedPermissions);
            }
        } else {
            requestPermission(permission[index], (isAllGranted, permissionsGranted, permissionsDeniedForever, permissionsDenied) -> {
                hasBeenGrantedPermissions.addAll(permissionsGranted);
                hasBeenDeniedForeverAndDeniedPermissions.addAll(permissionsDeniedForever);
                hasBeenDeniedPermissions.addAll(permissionsDenied);
                requestPermission(permission, index + 1, isGranted && isAllGranted, hasBeenGrantedPermissions, hasBeenDeniedForeverAndDeniedPermissions, hasBeenDeniedPermissions, listener);
            });
        }
    }

    /**
     * 申请单个或多个权限
     */
    public static void requestPermission(String[] permission, final PermissionUtils.SingleCallback listener) {
        Log.i(TAG, "requestPermission: " + Arrays.toString(permission));
        // A null or empty array returns without ever calling the listener.
        if (permission != null && permission.length > 0) {
            requestPermission(permission, 0, true, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), listener);
        }
    }

    /**
     * 申请单个权限
     */
    public static void requestPermission(String permission, final PermissionUtils.SingleCallback listener) {
        Log.i(TAG, "requestPermission1: " + permission);
        Activity topActivity = ActivityUtils.getTopActivity();
        // With no foreground activity, the permission is reported as plainly denied, not denied
        // forever, and no prompt is shown.
        if (topActivity == null) {
            if (listener != null) {
                listener.callback(false, Collections.emptyList(), Collections.emptyList(), Collections.singletonList(permission));
            }
            return;
        }
        Runnable runnable = () -> {
            if (listener != null) {
                listener.callback(true, Collections.singletonList(permission), Collections.emptyList(), Collections.emptyList());
            }
        };
        if (isGranted(topActivity, permission)) {
            runnable.run();
        } else {
            // The rationale handler always asks again, so after an earlier denial the system
            // dialog is shown again with no extra UI.
            ThreadUtils.runOnMain(() -> PermissionUtils.permission(permission)
                    .rationale((activity, shouldRequest) -> shouldRequest.again(true))
                    .callback((isAllGranted, permissionsGranted, permissionsDeniedForever, permissionsDenied) -> {
                        if (listener != null) {
                            listener.callback(isAllGranted, permissionsGranted, permissionsDeniedForever, permissionsDenied);
                        }
                    }).request());
        }
    }

    public static boolean isGranted(Context activity, String... permission) {
        // Returns false at the first permission not granted. An empty varargs array yields true.
        for (String s : permission) {
            if (ActivityCompat.checkSelfPermission(activity, s) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
