/*
 * Helpers for feeding script to the web view: reading a script asset into one string, running
 * script on the main thread, and quoting Java strings as JavaScript literals.
 */
package com.evteza.hellokid.js;

import android.content.Context;
import android.util.Log;
import android.webkit.ValueCallback;

import com.baidu.idl.face.main.utils.ThreadUtils;
import com.evteza.hellokid.view.X5WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

// JS代码片段生成以及执行辅助
public class JsUtils {
    private JsUtils() {}

    private static final String TAG = "JSUtils";

    /**
     * Each line is trimmed; blank lines and lines whose first non-blank characters are // are
     * dropped, and the rest are joined with newlines. A // comment that follows code on the same
     * line is kept. The asset is decoded with the platform default charset, and any IOException,
     * such as a missing asset, yields null.
     */
    public static String loadAssetJS(Context context, String path) {
        String ret = null;
        try (InputStream is = context.getAssets().open(path)) {
            try (InputStreamReader isr = new InputStreamReader(is);
                 BufferedReader bufferedReader = new BufferedReader(isr)) {
                StringBuilder builder = new StringBuilder();
                String str;
                do{
                    str = bufferedReader.readLine();
                    if (str != null && !str.matches("^\\s*//.*")) { // 过滤掉//开头的注释
                        str = str.trim();
                        if (!str.isEmpty()) {
                            builder.append(str).append('\n');
                        }
                    }
                } while (str != null);
                ret = builder.toString();
            }
        } catch ( IOException er) {
            Log.e(TAG, "read assets: er", er);
        }
        return ret;
    }

    // evaluate js in MAIN thread
    public static void evalJS(X5WebView webView, String js, ValueCallback<String> cb) {
        // Posting to the main thread lets callers on bridge threads use this method. The null
        // check runs there as well, and cb may be null.
        ThreadUtils.runOnMain(() -> {
            if (webView != null) {
                webView.evaluateJavascript(js, cb);
            }
        });
    }

    // quote string
    public static String quoteStr(String input) {
        // Null becomes the bare word undefined rather than a quoted string. Any other input is
        // wrapped in double quotes with escaping by JSONObject.quote, so a"b becomes "a\"b".
        if (input == null) {
            return "undefined";
        }
        return JSONObject.quote(input);
    }
}
