package com.cyvavia.media.android.lifecycle;

/**
 * Tracks whether a fragment is resumed or paused and calls its callback on every change, and on
 * every update() when another condition the fragment waits on has changed.
 */
public class FragmentLifecycle {

    public interface Callback {
        void onUpdate(FragmentLifecycle lifecycle);
    }

    protected enum State {
        CREATED,
        RESUMED,
        PAUSED
    }

    protected final Callback callback;

    protected volatile State state = State.CREATED;

    public FragmentLifecycle(Callback callback) {
        this.callback = callback;
    }

    public void update() {
        callback.onUpdate(this);
    }

    public void onResume() {
        state = State.RESUMED;
        update();
    }

    public void onPause() {
        state = State.PAUSED;
        update();
    }

    public boolean isResumed() {
        return state == State.RESUMED;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }
}
