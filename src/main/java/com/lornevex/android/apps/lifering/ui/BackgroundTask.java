/*
 * Holds process-wide executors for a background task type and routes results and progress back
 * through a Handler to the task's abstract callbacks. A message with what 1 passes the payload's
 * first element to postResult, which calls onCancelled or onPostExecute according to isCancelled
 * and then marks the task FINISHED. A message with what 2 hands the whole payload array to
 * onProgressUpdate. SerialExecutor chains queued runnables so they run one at a time on the shared
 * pool.
 */
package com.lornevex.android.apps.lifering.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(10);
    /**
     * Five core threads, up to 128, and extra threads end after 1 s idle. Once the core threads
     * are busy, tasks queue (10 at most), and only a full queue adds threads, e.g. the 16th
     * concurrent task gets thread 6. With 128 threads busy and the queue full, the oldest queued
     * task is dropped to admit the new one.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, poolWorkQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Both branches run submitted work one item at a time, in submission order.
     */
    public static final Executor serialExecutor = SdkVersions.hasHoneycomb() ? new SerialExecutor() : Executors.newSingleThreadExecutor(threadFactory);
    public static final Executor fixedThreadPool = Executors.newFixedThreadPool(2, threadFactory);
    private volatile Status status;

    static {
        new InternalHandler();
    }

    /**
     * status becomes FINISHED only after the callback returns, so the callback still sees the
     * earlier status.
     */
    private void postResult(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    protected abstract void onCancelled(Result result);

    protected abstract void onProgressUpdate(Progress... values);

    public final boolean isCancelled() {
        throw null;
    }

    protected abstract void onPostExecute(Result result);

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static class InternalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            TaskPayload payload = (TaskPayload) msg.obj;
            switch (msg.what) {
                case 1:
                    payload.task.postResult(payload.data[0]);
                    break;
                case 2:
                    payload.task.onProgressUpdate(payload.data);
                    break;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class SerialExecutor implements Executor {

        Runnable active;
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

        /**
         * Synchronized with execute, so taking the next item and recording it as active cannot
         * interleave with a new submission; an empty queue leaves active null so the next execute
         * restarts the chain.
         */
        protected synchronized void scheduleNext() {
            Runnable runnable = tasks.poll();
            active = runnable;
            if (runnable != null) {
                threadPoolExecutor.execute(active);
            }
        }

        @Override
        public synchronized void execute(final Runnable r) {
            // The finally clause advances the chain even when the task throws.
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Only an idle executor starts the chain; otherwise the running wrapper schedules this
            // item when it ends.
            if (active == null) {
                scheduleNext();
            }
        }
    }

    private static class TaskPayload<Data> {
        BackgroundTask task;
        Data[] data;
    }
}
