// Stand-in for the Baidu face SDK's FaceSearch (not served anywhere): keeps the pushed features by
// id and finds the best match for a feature. Features are the unit vectors that
// com.example.datalibrary.manager.FaceSDKManager computes from a frame; the score is their
// correlation as 0-100.
package com.baidu.idl.main.facesdk;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FaceSearch {
    public static final int FEATURE_BYTES = 1024;

    private final Map<Integer, byte[]> features = new HashMap<>();

    public static class Match {
        public final int id;
        public final float score;

        Match(int id, float score) {
            this.id = id;
            this.score = score;
        }
    }

    /**
     * 0 when pushed; -1 when the id is already there, -2 for a feature of the wrong size.
     */
    public synchronized int pushPersonById(int id, byte[] feature) {
        if (feature == null || feature.length != FEATURE_BYTES) return -2;
        if (features.containsKey(id)) return -1;
        features.put(id, feature);
        return 0;
    }

    public synchronized int delPersonById(int id) {
        return features.remove(id) != null ? 0 : -1;
    }

    public synchronized int featureClear() {
        features.clear();
        return 0;
    }

    /**
     * The stored id that matches the feature best, or null when nothing is stored.
     */
    public synchronized Match search(byte[] feature) {
        Match best = null;
        for (Map.Entry<Integer, byte[]> entry : features.entrySet()) {
            ByteBuffer a = ByteBuffer.wrap(feature);
            ByteBuffer b = ByteBuffer.wrap(entry.getValue());
            double dot = 0;
            while (a.hasRemaining()) {
                dot += a.getFloat() * b.getFloat();
            }
            float score = (float) Math.max(0, Math.min(100, dot * 100));
            if (best == null || score > best.score) {
                best = new Match(entry.getKey(), score);
            }
        }
        return best;
    }
}
