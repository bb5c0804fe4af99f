/*
 * Static helpers that unwrap an Android Context through its chain of ContextWrapper base contexts
 * to find the hosting FragmentActivity, returning null when the chain reaches a non-wrapper
 * without finding one.
 */
package com.baidu.idl.face.main.utils;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.FragmentActivity;

public class ContextUtils {
    private ContextUtils() {
    }

    public static FragmentActivity getActivity(Context c) {
        Context context = c;
        // Walk the wrapper chain until a FragmentActivity is found
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static <T extends FragmentActivity> T getActivity(Context c, Class<T> clazz) {
        Context context = c;
        while (context instanceof ContextWrapper) {
            // isInstance also accepts subclasses of clazz, so the first match in the chain wins; a
            // null c skips the loop and returns null.
            if (clazz.isInstance(context)) {
                return (T) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
