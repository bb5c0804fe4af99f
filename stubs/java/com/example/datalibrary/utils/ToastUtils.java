// Stand-in for the Baidu face SDK companion library's ToastUtils (not served anywhere): a short
// toast, from any thread.
package com.example.datalibrary.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void toast(Context context, String text) {
        Context app = context.getApplicationContext();
        HANDLER.post(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
    }
}
