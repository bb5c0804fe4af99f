/*
 * Runs CoreService calls for callers. For Observable calls, the public request overloads adapt an
 * HttpDataCallback into an HttpCallback that splits each HttpData into success data, a token
 * failure or a server failure. request2 then subscribes on the io scheduler, delivers on the main
 * thread, ties the subscription to a lifecycle and runs an optional finish action after the
 * callback. uploadImage builds a JPEG multipart part and reports through a BiConsumer.
 * uploadImageSync blocks and returns the uploaded URL or null.
 */
package com.evteza.hellokid.http;

import android.text.TextUtils;
import android.util.Log;

import com.evteza.hellokid.bean.ImgUrl;
import com.evteza.hellokid.event.NativeMsg;
import com.evteza.hellokid.utils.AppUtils;
import com.trello.rxlifecycle4.LifecycleProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.function.BiConsumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class HTTP {
    private static final String TAG = "HTTP";


    private HTTP() {

    }



    /**
     * For each emitted item or error, the callback runs first and the finish action second, both
     * on the main thread. Because the stream is bound to the lifecycle provider, if that lifecycle
     * ends before the response arrives the stream stops and neither runs.
     */
    private static <T> Disposable request2(LifecycleProvider<?> lifecycleProvider, Observable<T> observable, HttpCallback<T> callback, Runnable onFinish) {
        return observable.compose(lifecycleProvider.bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(o -> {
                    if (callback != null) {
                        callback.onSucceed(o);
                    }
                    if (onFinish != null) {
                        onFinish.run();
                    }
                })
                .doOnError(e -> {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    if (onFinish != null) {
                        onFinish.run();
                    }
                }).subscribe(o -> {
                }, e -> {
                    // already handed to the callback by doOnError
                });
    }

    /**
     * Public entry with a finish action; it passes true for the private overload's extra flag.
     */
    public static <T> Disposable request(LifecycleProvider<?> lifecycleProvider, Observable<HttpData<T>> observable, HttpDataCallback<T> callback, Runnable onFinish) {
        return request(lifecycleProvider, observable, callback, onFinish, true);
    }

    private static <T> Disposable request(LifecycleProvider<?> lifecycleProvider, Observable<HttpData<T>> observable, HttpDataCallback<T> callback, Runnable onFinish,
                                          boolean tryReLogin) {

        // Wraps onFinish so that a null finish action becomes a no-op when request2 runs it.
        CancelableRunnable runnable = new CancelableRunnable(onFinish);

        return request2(lifecycleProvider, observable, new HttpCallback<HttpData<T>>() {
            @Override
            public void onSucceed(HttpData<T> obj) {
                if (callback != null) {
                    // Three outcomes: success hands only the data to the caller. A token failure
                    // posts a "logout" NativeMsg with the server message and calls neither
                    // onSucceed nor onFailure. Any other failure passes the whole HttpData to
                    // onFailure. With a null callback none of these run, but the finish action
                    // still does.
                    if (obj.isSucceed()) {
                        callback.onSucceed(obj.getData());
                    } else if (obj.isTokenFailure()) {
                        AppUtils.localLogI("HTTPrequest: need refresh token ");

                        EventBus.getDefault().post(new NativeMsg("logout", obj.getMessage()));
                    } else {
                        callback.onFailure(obj);
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                if (callback != null) {
                    // Transport and parsing errors go to onError, whose default implementation
                    // shows a toast.
                    callback.onError(t);
                }
            }
        }, runnable);
    }

    /**
     * Same as the four-argument overload, with no finish action.
     */
    public static <T> Disposable request(LifecycleProvider<?> lifecycleProvider, Observable<HttpData<T>> observable, HttpDataCallback<T> callback) {
        return request(lifecycleProvider, observable, callback, null);
    }



    public static Disposable uploadImage(LifecycleProvider<?> lifecycleProvider, File file, BiConsumer<Boolean, String> cb) {
        // The part is always named "file" and typed image/jpeg, whatever the file's real
        // extension.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), file)
        );
        return request(lifecycleProvider, HttpAPI.getCoreService().uploadFile(part), new HttpDataCallback<ImgUrl>() {
            @Override
            public void onSucceed(ImgUrl resp) {
                if (cb != null) {
                    // The callback gets true plus the uploaded url on success, or false plus the
                    // server or error message on failure.
                    cb.accept(true, resp.url);
                }
            }

            @Override
            public void onFailure(HttpData<ImgUrl> httpData) {
                // Calling the default first shows the server message as a toast, then reports
                // false with that same message.
                HttpDataCallback.super.onFailure(httpData);
                if (cb != null) {
                    cb.accept(false, httpData.getMessage());
                }
            }

            @Override
            public void onError(Throwable t) {
                HttpDataCallback.super.onError(t);
                if (cb != null) {
                    cb.accept(false, t.getMessage());
                }
            }
        });
    }


    /**
     * 同步执行
     */
    public static String uploadImageSync(File file) {
        return uploadImageSync(file, null);
    }

    /**
     * Blocks on execute(), so it has to run off the main thread. Returns the URL only for an HTTP
     * 2xx reply whose HttpData reports success; every other case, including any thrown exception,
     * logs where relevant and returns null.
     */
    public static String uploadImageSync(File file, String watermark_text) {
        try {

            String fileName = file.getName();
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, requestFile);
            // The watermark part is added only when the text is non-null and non-empty.
            if (!TextUtils.isEmpty(watermark_text)) {
                builder.addFormDataPart("watermark_text", watermark_text);
            }
            Response<HttpData<ImgUrl>> response = HttpAPI.getCoreService().uploadFileSync(builder.build()).execute();
            if (response.isSuccessful()) {
                if (response.body() != null && response.body().isSucceed()) {
                    return response.body().getData().url;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "uploadImageSync: ", e);
        }
        return null;
    }



    /**
     * Runs the wrapped action unless canceled has been set; the volatile flag makes a change from
     * another thread visible to the main thread that runs it.
     */
    private static class CancelableRunnable implements Runnable {
        private volatile boolean canceled = false;
        private final Runnable runnable;

        public CancelableRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        void setCanceled(boolean canceled) {
            this.canceled = canceled;
        }

        @Override
        public void run() {
            if (!canceled) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        }
    }
}
