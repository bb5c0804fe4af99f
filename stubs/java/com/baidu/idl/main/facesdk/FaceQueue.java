// Stand-in for the Baidu face SDK's FaceQueue (not served anywhere): the one worker thread that
// all engine work runs on, in order.
package com.baidu.idl.main.facesdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceQueue {
    private static final FaceQueue INSTANCE = new FaceQueue();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static FaceQueue getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
