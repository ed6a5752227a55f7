/*
 * Tracks whether the app's UI is visible and tells one listener about each change. The first
 * activity resume while marked as background switches to foreground, and a TRIM_MEMORY_UI_HIDDEN
 * trim switches to background. The object must be registered both as component callbacks and as
 * activity lifecycle callbacks, because each direction arrives through a different channel; the
 * other callbacks do nothing.
 */
package com.calvanor.calvanor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calvanor.payrangesdk.helpers.PRLog;

public class AppStateHandler implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    private boolean inForeground;
    private OnAppStateListener listener;

    public AppStateHandler() {
        inForeground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The flag limits onForeground to one call per return from background; resuming another
        // activity while already visible does nothing.
        if (!inForeground) {
            inForeground = true;

            if (listener != null) {
                listener.onForeground();
            }

            if (PRLog.ENABLE_LOGS) {
                PRLog.d("PR", "appInForeground=true");
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels leave the state unchanged. Unlike the resume path there is no flag
        // check here, so every UI_HIDDEN trim notifies the listener.
        if(level == TRIM_MEMORY_UI_HIDDEN) {
            inForeground = false;

            if (listener != null) {
                listener.onBackground();
            }

            if (PRLog.ENABLE_LOGS) {
                PRLog.d("PR", "appInForeground=false");
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { }

    @Override
    public void onLowMemory() { }

    /**
     * Holds one listener only: a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void setListener(OnAppStateListener listener) {
        this.listener = listener;
    }

    public interface OnAppStateListener {
        void onBackground();
        void onForeground();
    }
}
