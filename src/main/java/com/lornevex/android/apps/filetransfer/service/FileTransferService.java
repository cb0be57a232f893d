package com.lornevex.android.apps.filetransfer.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import app.transfer.Sendable;
import app.transfer.Transfer;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.net.InetSocketAddress;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstracts the file transfer handling
 *
 * Since pieces of this are running on different threads, some synchronization
 * is required on the pending and completed transfer queues
 *
 */
public final class FileTransferService extends Service implements Runnable, Sendable {

    private final static String TAG = AppConstants.appTag;
    private static final String simpleName = FileTransferService.class.getSimpleName();
    private InetSocketAddress serverAddress;
    private static FileTransferService instance;
    private Object stateLock = new Object();
    private boolean running = false;
    private Object startLock = new Object();

    private Lock queueLock = new ReentrantLock();
    private Condition queueCondition = queueLock.newCondition();
    private Queue<Transfer> pendingRequests;
    private Queue<Transfer> completedRequests;


    public FileTransferService() {
        pendingRequests = new LinkedList<>();
        completedRequests = new LinkedList<>();
        running = false;
        // getInstance() returns whichever instance was constructed last.
        instance = this;
    }

    /**
     * Get the singleton instance
     *
     * @return the last created service instance
     */
    public static FileTransferService getInstance() {
        return instance;
    }

    /**
     * Try and remove a completed transfer from the queue
     *
     * @return the oldest completed transfer, or null if there is none
     */
    public Transfer pollCompleted() {
        synchronized (completedRequests) {
            return completedRequests.poll();
        }
    }

    public void shutdown(boolean force) {
        Log.d(TAG, "FileTransferService - shutting down");
        // running is cleared before the signal so the woken thread sees false at its running check
        // and leaves the loop.
        synchronized (stateLock) {
            running = false;
        }
        try {
            // Now signal the thread
            queueLock.lock();
            // Requests still pending are discarded and never reach the completed queue.
            pendingRequests.clear();
            queueCondition.signal();
        } finally {
            queueLock.unlock();
        }

        stopForeground(true);
        stopSelf();
    }

    /**
     * Sets the address of the transfer server
     *
     * @param server The address of the transfer server
     *
     * @return True if accepted; false if not
     */
    public boolean configure(InetSocketAddress server) {
        Log.d(TAG, "FileTransferService - configure");
        boolean currRunning;
        synchronized (stateLock) {
            currRunning = running;
        }
        Log.d(TAG, String.format("FileTransferService - configure - currentlyRunning [%b]", currRunning));
        // The address can only change before the loop sets running. While the thread runs, the
        // call is rejected and the old address is kept.
        if (currRunning) {
            return false;
        }
        synchronized (stateLock) {
            serverAddress = server;
        }
        return true;
    }

    /**
     * Adds a request to the queue
     *
     * @param request the transfer to queue
     * @return True if queued; false if the queue is full
     */
    public boolean enqueue(Transfer request) {
        try {
            queueLock.lock();

            int sz = pendingRequests.size();
            // Caps the backlog at 64 pending transfers. Once it is full, further requests are
            // refused and the caller gets false.
            if (sz >= 64) {
                // Just drop it
                return false;
            }
            pendingRequests.add(request);

            // Only need to do this if it was empty to begin with - this avoids
            // continual signalling (and the overhead)
            if (0 == sz) {
                // Signal the thread
                queueCondition.signal();
            }
        } finally {
            queueLock.unlock();
        }
        return true;
    }

    /**
     * Returns the live queue, not a copy. Callers must synchronize on it, as pollCompleted() does.
     */
    public Queue<Transfer> getCompletedQueue() {
        return completedRequests;
    }

    /**
     * @return True if running; false otherwise
     */
    public boolean isRunning() {
        synchronized (stateLock) {
            return running;
        }
    }

    public void stop() {
        shutdown(true);
    }

    /**
     * @return True while the transfer thread is set to run
     */
    public boolean isActive() {
        return isRunning();
    }

    /**
     * Clearing it lets the transfer thread leave its loop without stopping the service, so the
     * next start may configure another server.
     */
    public void setActive(boolean active) {
        synchronized (stateLock) {
            running = active;
        }
        if (!active) {
            try {
                queueLock.lock();
                queueCondition.signal();
            } finally {
                queueLock.unlock();
            }
        }
    }

    /**
     * Drops every request not yet started.
     */
    public void clearPending() {
        try {
            queueLock.lock();
            pendingRequests.clear();
        } finally {
            queueLock.unlock();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "FileTransferService - onDestroy");
        // stop the service thread
        stop();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "FileTransferService - starting");

        // Every onStart call starts another transfer thread. The lock only serializes thread
        // creation.
        synchronized (startLock) {
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Transfer thread: takes pending requests off the queue and hands each
     * to the handler for its kind
     */
    @Override
    public void run() {
        // The foreground id and notification depend on the SDK level. O and later use id 2 with
        // the application's service notification; older versions use id 1 with an empty
        // Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(2, LifeRingApplication.getInstance().createServiceNotification());
        } else {
            startForeground(1, new Notification());
        }
        Log.d(TAG, String.format("FileTransferService - onStart"));

        if (LifeRingApplication.getInstance() != null && LifeRingApplication.getInstance()
                .getConfig() != null && LifeRingApplication.getInstance()
                .getConfig()
                .getServerHost() != null && LifeRingApplication.getInstance()
                .getConfig()
                .getServerPort() > 0) {
            Log.d(TAG,
                    String.format(
                            "%s - run() - xfer server:port - [%s:%d]",
                            simpleName,
                            LifeRingApplication.getInstance()
                                    .getConfig()
                                    .getServerHost(),
                            LifeRingApplication.getInstance()
                                    .getConfig()
                                    .getServerPort()));
            // This runs before running is set, so this configure() call is always accepted.
            configure(new InetSocketAddress(
                    LifeRingApplication.getInstance().getConfig().getServerHost(),
                    LifeRingApplication.getInstance().getConfig().getServerPort()));
        }

        // Without a non-empty host name and a positive port, the thread logs a warning and returns
        // without entering the loop.
        if (null != serverAddress && null != serverAddress.getHostName()
                && serverAddress.getHostName().length() > 0 && serverAddress.getPort()
                > 0) {
            try {
                synchronized (stateLock) {
                    running = true;
                }
                // transfers queued before the service ran are started now
                LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_START"));

                while (true) {

                    // The lock is held only around poll(). await() releases it while waiting, and
                    // the finally releases it again after wakeup, so enqueue() is never blocked by
                    // a transfer in progress.
                    queueLock.lock();
                    Transfer request = pendingRequests.poll();
                    if (null == request) {
                        Log.d(TAG,
                                "FileTransferService - TransferThread - no transfer requests at this time");
                        try {
                            queueCondition.await();
                        } catch (InterruptedException ex) {
                            // fall through to the running check below
                        } finally {
                            queueLock.unlock();
                        }
                    } else {
                        // Released before the transfer runs so producers can keep enqueueing
                        // during a long transfer.
                        queueLock.unlock();
                        FileTransfer handler = TransferFactory.getInstance()
                                .createHandler(request.getKind());
                        // Kinds without a handler are skipped. The request is dropped and never
                        // appears in the completed queue.
                        if (null != handler) {
                            handler.transfer(request,
                                    serverAddress,
                                    new FileTransfer.TransferCallback() {
                                        @Override
                                        public void onFinished(Transfer request) {
                                            // completedRequests is shared with pollCompleted()
                                            // callers, so additions and polls go through the same
                                            // monitor.
                                            synchronized (completedRequests) {
                                                completedRequests.add(request);

                                                // Tell others we have work ready for them
                                                if (request.getMarkerKind() == 'M') {
                                                    // Marker kind 'M' gets its own broadcast action and
                                                    // every other kind gets the general one. Both carry
                                                    // the marker kind as an extra.
                                                    LifeRingApplication.getInstance()
                                                            .sendBroadcast(new Intent(
                                                                    "com.lornevex.android.private.ACTION_MAP_XFER_COMPLETE")
                                                                    .putExtra("extra.xfer.file.type",
                                                                            request.getMarkerKind()));
                                                } else {
                                                    LifeRingApplication.getInstance()
                                                            .sendBroadcast(new Intent(
                                                                    "com.lornevex.android.private.ACTION_XFER_COMPLETE")
                                                                    .putExtra("extra.xfer.file.type",
                                                                            request.getMarkerKind()));
                                                }
                                            }
                                        }
                                    });
                        }
                    }

                    // Checked after every handled request or wakeup, so a shutdown takes effect
                    // only once the current transfer returns or the wait is signalled.
                    synchronized (stateLock) {
                        if (!running) {
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                synchronized (stateLock) {
                    running = false;
                }
            }

            // This can and will happen if the app is shutting down
            Log.d(TAG, "Exiting");
            queueLock.lock();
            try {
                queueCondition.signal();
            } catch (IllegalMonitorStateException e) {
                Log.d(TAG, "IllegalMonitorStateException on TransferThread");
            } finally {
                queueLock.unlock();
            }
            return;
        }
        Log.d(TAG,
                "Warning - Did not start.  Missing or invalid host server - exiting");
    }
}
