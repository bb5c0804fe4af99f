// Stand-in for the Baidu face SDK companion library's BitmapUtils (not served anywhere).
package com.example.datalibrary.utils;

import android.graphics.Bitmap;

import com.baidu.idl.main.facesdk.model.BDFaceImageInstance;

public class BitmapUtils {
    /**
     * The frame (NV21) as an ARGB bitmap.
     */
    public static Bitmap getInstaceBmp(BDFaceImageInstance instance) {
        int w = instance.width, h = instance.height;
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = instance.data[y * w + x] & 0xff;
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = (instance.data[uv] & 0xff) - 128, u = (instance.data[uv + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v), g = clamp(lum - 0.344f * u - 0.714f * v), b = clamp(lum + 1.772f * u);
                colors[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, (int) value));
    }
}
