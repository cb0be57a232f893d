/*
 * Counts started activities from lifecycle callbacks and treats the app as foreground while that
 * count is above zero, alongside a visibility flag set by callers. Each update changes state under
 * the monitor and copies the listener and values before dispatching. The listener hears of a
 * change only when foreground flips or visibility changes, plus once when it is registered.
 */
package com.lornevex.android.apps.lifering.voicecall;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle から取得した UI foreground の単一状態を保持する。
 *
 * <p>状態更新はロック内だけで行い、callback は常にロック外で通知する。</p>
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        /** 初回登録時を含め、ロック外から現在の状態を同期通知する。 */
        void onChanged(boolean foreground, boolean visible);
    }

    /**
     * Counts started minus stopped activities, floored at zero; only this count decides
     * isForeground.
     */
    private int startedCount;
    /**
     * Moved by resume and pause and floored at zero; foreground does not depend on it.
     */
    private int stoppedCount;
    private boolean visible;
    private Listener listener;

    public void setListener(Listener listener) {
        boolean foreground;
        boolean currentVisible;
        synchronized (this) {
            this.listener = listener;
            foreground = isForeground();
            currentVisible = visible;
        }
        // Passing null removes the listener and dispatches nothing.
        dispatch(listener, foreground, currentVisible);
    }

    public void setVisible(boolean visible) {
        Listener currentListener;
        boolean foreground;
        synchronized (this) {
            // An unchanged value returns early without notifying.
            if (this.visible == visible) {
                return;
            }
            this.visible = visible;
            currentListener = listener;
            foreground = isForeground();
        }
        dispatch(currentListener, foreground, visible);
    }

    public synchronized boolean isForeground() {
        return startedCount > 0;
    }

    public synchronized boolean isVisible() {
        return visible;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        updateForeground(true, false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        updateForeground(false, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        updateForeground(false, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        updateForeground(true, true);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * started picks which counter moves, and decrement picks the direction.
     */
    private void updateForeground(boolean started, boolean decrement) {
        Listener currentListener;
        boolean foreground;
        boolean currentVisible;
        synchronized (this) {
            boolean before = isForeground();
            if (started) {
                // Example: start A (0 to 1, notifies foreground), start B (2, silent), stop A (1,
                // silent), stop B (0, notifies background); an extra stop at 0 stays 0 and is
                // silent.
                startedCount = Math.max(0, startedCount + (decrement ? -1 : 1));
            } else {
                stoppedCount = Math.max(0, stoppedCount + (decrement ? -1 : 1));
            }
            foreground = isForeground();
            // The listener is dropped when foreground did not flip, so resume and pause never
            // notify.
            currentListener = before == foreground ? null : listener;
            currentVisible = visible;
        }
        dispatch(currentListener, foreground, currentVisible);
    }

    private static void dispatch(Listener listener, boolean foreground, boolean visible) {
        if (listener != null) {
            listener.onChanged(foreground, visible);
        }
    }
}
