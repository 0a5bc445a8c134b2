/*
 * Sets up the process-wide state that other code reads statically: the application instance, the
 * FastBle manager, and the activity that is currently resumed, which lifecycle callbacks keep up
 * to date.
 */
package com.velredor.ai.card;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.clj.fastble.BleManager;

/**
 * 应用入口：持有全局实例，并跟踪当前位于前台的 Activity。
 */
public class ZOCardApplication extends Application {

    private static ZOCardApplication instance;
    /**
     * Set on resume and cleared on pause, so it is null while no activity of this app is in the
     * foreground.
     */
    private static Activity topActivity;

    public static ZOCardApplication getInstance() {
        return instance;
    }

    public static Activity getTopActivity() {
        return topActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BleManager.getInstance().init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                topActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only when the pausing activity is the recorded one, so a late pause of
                // an older activity cannot erase a newer one.
                if (topActivity == activity) topActivity = null;
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
