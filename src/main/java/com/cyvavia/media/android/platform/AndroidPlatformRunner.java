package com.cyvavia.media.android.platform;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvavia.media.util.platform.PlatformRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AndroidPlatformRunner extends PlatformRunner {
    private static final String TAG = AndroidPlatformRunner.class.getSimpleName();

    protected final Handler handler;

    public AndroidPlatformRunner() {
        // Bound to the main looper, so every posted runnable runs on the UI thread, whichever
        // thread created this runner.
        handler = new Handler(Looper.getMainLooper());
    }

    public void countPending() {
        handler.getLooper();
    }

    protected boolean isMainLooperCurrentThread() {
        Looper mainLooper = Looper.getMainLooper();
        Thread mainThread = mainLooper.getThread();
        Thread currentThread = Thread.currentThread();
        return currentThread == mainThread;
    }

    @Override
    public void runAwait(Runnable runnable, CountDownLatch countDownLatch) {
        // If the post is rejected, the method returns without waiting. The latch is counted down
        // when the runnable ends, also when it throws, so no waiter stays blocked.
        if (handler.post(() -> {
            try {
                runnable.run();
            } finally {
                countDownLatch.countDown();
            }
        })) {
            try {
                // On the main thread the runnable cannot run until this call returns, so waiting
                // here would only stall the looper.
                if(!isMainLooperCurrentThread()) {
                    // Waits at most 120 ms, and a timeout returns silently. Callers cannot assume
                    // the runnable has run.
                    countDownLatch.await(120, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Log.w(TAG, " possibly flooding the UI thread or deadlock (call to runAwait() took more than " + Long.toString(120) + "ms)");
                // Restores the interrupt flag that await() cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void runLater(Runnable runnable) {
        handler.post(runnable);
    }

    public void runThrottled(Runnable runnable) {
        handler.getLooper();
        handler.post(runnable);
    }
}
