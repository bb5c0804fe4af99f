/*
 * Starts the process-wide services in onCreate and keeps a static handle to the application, for
 * code that has no Context. Connectivity changes become ConnectStatus events on EventBus's default
 * bus, so screens learn of them by subscribing instead of asking. The class also serves as an
 * RxLifecycle provider built on a BehaviorSubject that only onTerminate feeds.
 */
package com.evteza.hellokid;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

import com.blankj.utilcode.util.Utils;
import com.evteza.hellokid.event.ConnectStatus;
import com.evteza.hellokid.utils.AppUtils;
import com.evteza.hellokid.utils.Cat;
import com.evteza.hellokid.utils.FileUtils;
import com.tencent.mmkv.MMKV;
import com.trello.rxlifecycle4.LifecycleProvider;
import com.trello.rxlifecycle4.LifecycleTransformer;
import com.trello.rxlifecycle4.RxLifecycle;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import org.greenrobot.eventbus.EventBus;

/**
 * Sets up what the rest of the app reads, and is the LifecycleProvider of requests that live as
 * long as the app: its lifecycle only emits when the app terminates.
 */
public class MyApplication extends Application implements LifecycleProvider<Boolean> {
    private static final String TAG = "MyApplication";
    private static MyApplication instance;

    private final BehaviorSubject<Boolean> lifecycleSubject = BehaviorSubject.create();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any code later in this method that reaches getInstance already gets this
        // object.
        instance = this;
        MMKV.initialize(this);
        Utils.init(this);
        // Cat has to be installed before the Cat.i call on the next line.
        Cat.install(FileUtils.getLogDir().getAbsolutePath(), "hellokid", 18, "1.0.8");
        Cat.i(TAG, "onCreate");

        AppUtils.registerNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable and onLost each post one event, carrying true and false
                // respectively.
                EventBus.getDefault().post(new ConnectStatus(true));
            }

            @Override
            public void onLost(Network network) {
                EventBus.getDefault().post(new ConnectStatus(false));
            }
        });
    }

    @Override
    public void onTerminate() {
        lifecycleSubject.onNext(true);
        super.onTerminate();
    }

    @Override
    public Observable<Boolean> lifecycle() {
        // hide() keeps callers from casting the result back to the subject and pushing their own
        // events.
        return lifecycleSubject.hide();
    }

    @Override
    public <T> LifecycleTransformer<T> bindUntilEvent(Boolean event) {
        // A stream bound here ends when the subject emits the given event; this class only ever
        // emits true, from onTerminate.
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    @Override
    public <T> LifecycleTransformer<T> bindToLifecycle() {
        return RxLifecycle.bind(lifecycleSubject);
    }
}
