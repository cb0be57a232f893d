/*
 * Downloads a batch of map tiles in a foreground service and tracks per-tile progress in one
 * shared JSON object. handleCommand, called from the app, answers "status", "cancel" or "start"
 * requests. For a start it checks every tile URL against the configured GeoData origin, seeds the
 * progress object, leaves the request in pendingRequest and then starts the service.
 * onStartCommand takes that request, holds a partial wake lock and runs downloadTiles on a worker
 * thread. The worker reuses valid cached tiles, fetches the rest with the bearer token and saves
 * each through a temp file. Progress and pendingRequest are read and changed under lock, and
 * progress is checkpointed to a file so a later process can report an interrupted run as partial.
 */
package com.lornevex.android.apps.lifering.openLayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeoLensOfflineDownloadService extends Service {

    /**
     * Channel id for the foreground notification; the channel is created on Android O and later
     * before startForeground.
     */
    private static final String CHANNEL_ID = "offline-maps";
    /**
     * The same id is used for startForeground and every later notify, so progress updates replace
     * one notification.
     */
    private static final int NOTIFICATION_ID = 7406;
    /**
     * Monitor guarding pendingRequest, progress and running across the calling thread, the main
     * thread and the worker thread.
     */
    private static final Object lock = new Object();
    /**
     * Set by cancel, onDestroy or a session identity change; polled by the worker loop and by
     * readLimited between chunks.
     */
    private static volatile boolean cancelled;
    /**
     * The connection the worker is using, published so cancel and onDestroy can disconnect it and
     * unblock a pending read.
     */
    private static volatile HttpURLConnection connection;
    /**
     * True from an accepted start until onDestroy or a failed start clears it; a second start is
     * refused while it is set.
     */
    private static volatile boolean running;
    /**
     * Hand-off from handleCommand to onStartCommand, taken once and set back to null.
     */
    private static JSONObject pendingRequest;
    /**
     * Holds id, phase, a statuses array with one entry per tile, bytes and error; snapshotProgress
     * reports phase "idle" while this is null.
     */
    private static JSONObject progress;
    private PowerManager.WakeLock wakeLock;
    /**
     * Time of the last checkpoint, used to limit unforced saves to one per second.
     */
    private long lastSaveTime;

    /**
     * After startForegroundService the service has to enter the foreground promptly. If that
     * throws, the pending request is dropped and the run marked partial, so a later status call
     * shows why nothing ran.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Offline map downloads", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        try {
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (RuntimeException error) {
            synchronized (lock) {
                running = false;
                pendingRequest = null;
                try {
                    // progress may be null here; any failure writing the error is ignored.
                    progress.put("phase", "partial").put("error",
                            "Unable to start background service. Reopen LifeRing and retry.");
                } catch (Exception ignored) {}
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        final JSONObject request;
        synchronized (lock) {
            request = pendingRequest;
            pendingRequest = null;
        }
        // With nothing pending there is no work, so the service leaves the foreground and stops at
        // once.
        if (request == null) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LifeRing:OfflineMaps");
        // Not reference counted, so the single release in releaseWakeLock frees it.
        wakeLock.setReferenceCounted(false);
        // 6 × 60 × 60 × 1000 = 21,600,000 ms, so the lock lapses after six hours even if it is
        // never released.
        wakeLock.acquire(6 * 60 * 60 * 1000L);
        // Network and file work run off the main thread; the worker stops the service itself in
        // its finally block.
        new Thread(() -> downloadTiles(request), "GeoLens-offline-maps").start();
        return START_NOT_STICKY;
    }

    /**
     * Only signals the worker and cuts its connection; the worker may still be running after this
     * returns and stops at its next cancelled check.
     */
    @Override public void onDestroy() {
        cancelled = true;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        releaseWakeLock();
        synchronized (lock) { running = false; }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Always returns a JSON string: a copy of the progress on success, or an object holding only
     * "error". The whole body runs under lock, so commands cannot interleave with the worker's
     * progress updates.
     */
    public static String handleCommand(LifeRingApplication app, String request) {
        try {
            synchronized (lock) {
                // 8 × 1024 × 1024 = 8,388,608 characters is the largest request text accepted.
                if (request == null || request.length() > 8 * 1024 * 1024) {
                    throw new IOException("Download area is too large.");
                }
                // The first call in a process restores the checkpoint, so a status call after a
                // restart still reports the earlier run.
                if (progress == null) loadProgressFile(app);
                JSONObject body = new JSONObject(request);
                String action = body.getString("action");
                String id = body.getString("id");
                // Only checks the id's format; a malformed id throws and becomes an error
                // response.
                UUID.fromString(id);

                // Status ignores the id and reports whichever run is current.
                if ("status".equals(action)) return snapshotProgress().toString();
                if ("cancel".equals(action)) {
                    // A cancel for another id changes nothing and just reports the current
                    // progress.
                    if (progress != null && id.equals(progress.optString("id"))) {
                        cancelled = true;
                        HttpURLConnection active = connection;
                        if (active != null) active.disconnect();
                        // While the worker still runs, the phase is "cancelling", and the worker
                        // sets the final phase later. A final phase it already set is kept.
                        if (!running || "downloading".equals(progress.optString("phase"))) {
                            progress.put("phase", running ? "cancelling" : "cancelled");
                        }
                    }
                    return snapshotProgress().toString();
                }
                // Any other action, or GeoData not being authenticated, gets this same error.
                if (!"start".equals(action) || !app.isGeoDataAuthenticated()) {
                    throw new IOException("Connect to GeoLens before downloading.");
                }
                if (running) throw new IOException("A map download is already running.");

                JSONArray tiles = body.getJSONArray("tiles");
                String authorization = body.getString("authorization");
                // Accepts 1 to 25,000 tiles, and a token that starts with "Bearer ", is 16 to 8192
                // characters long and holds no CR or LF, which a header value cannot carry.
                if (tiles.length() < 1 || tiles.length() > 25_000
                        || !authorization.startsWith("Bearer ") || authorization.length() < 16
                        || authorization.length() > 8192 || authorization.contains("\n")
                        || authorization.contains("\r")) {
                    throw new IOException("Invalid download request.");
                }
                // The origin that every tile URL must match.
                URI configured = new URI(ServiceUrls.geoDataUrl(
                        app.getConfig().getSettings()));
                JSONArray statuses = new JSONArray();
                for (int index = 0; index < tiles.length(); index++) {
                    JSONObject tile = tiles.getJSONObject(index);
                    URI url = new URI(tile.getString("url"));
                    // Plain HTTP only for the local web origin ServiceUrls gives 127.0.0.1 and localhost.
                    boolean sameOrigin = ("https".equalsIgnoreCase(url.getScheme())
                            || "127.0.0.1".equals(configured.getHost()) || "localhost".equalsIgnoreCase(configured.getHost()))
                            && url.getScheme().equalsIgnoreCase(configured.getScheme())
                            && url.getHost() != null
                            && url.getHost().equalsIgnoreCase(configured.getHost())
                            && (url.getPort() < 0 ? 443 : url.getPort())
                            == (configured.getPort() < 0 ? 443 : configured.getPort())
                            && url.getUserInfo() == null && url.getFragment() == null
                            && url.normalize().getPath().startsWith(
                                    configured.getPath() + "/api/");
                    if (!sameOrigin || url.getPath().contains("/auth/")) {
                        throw new IOException("Tile is outside the configured GeoLens service.");
                    }
                    // The result is discarded; any exception from the cache key fails the whole
                    // request before the run starts.
                    TileCache.resolveUrlFile(AppConstants.tilesDir, tile.getString("cache"));
                    statuses.put("waiting");
                }
                // Replaces the previous run's progress, with one "waiting" entry per tile in
                // request order.
                progress = new JSONObject()
                        .put("id", id).put("phase", "downloading")
                        .put("statuses", statuses).put("bytes", 0)
                        .put("error", "");
                // Records the session identity at start. The worker stops if the current value differs.
                body.put("identity", String.valueOf(app.getSessionIdentity()));
                // pendingRequest has to be set before the service starts, because onStartCommand
                // reads it.
                pendingRequest = body;
                // Clears a cancel left from an earlier run so it cannot stop this one.
                cancelled = false;
                running = true;

                Intent service = new Intent(app, GeoLensOfflineDownloadService.class);
                // Android O and later needs startForegroundService. If the platform refuses to
                // start the service, the run is rolled back and the error returned.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        app.startForegroundService(service);
                    } else {
                        app.startService(service);
                    }
                } catch (RuntimeException error) {
                    running = false;
                    pendingRequest = null;
                    progress.put("phase", "partial");
                    throw new IOException("Open LifeRing and retry to start background downloading.");
                }
                return snapshotProgress().toString();
            }
        } catch (Exception error) {
            try {
                return new JSONObject().put("error", error.getMessage() == null
                        ? "Background download unavailable." : error.getMessage()).toString();
            } catch (Exception ignored) {
                // "{}" is returned only if even the error object cannot be built.
                return "{}";
            }
        }
    }

    /**
     * Works through the tiles in order until all are done, a cancel, a session change, or eight
     * failures in a row. Each tile moves from waiting to downloading, then to saved or failed.
     * Afterwards any tile left downloading goes back to waiting, and the phase becomes cancelled,
     * completed or partial. The finally block always checkpoints, releases the wake lock and stops
     * the service.
     */
    private void downloadTiles(JSONObject request) {
        try {
            JSONArray tiles = request.getJSONArray("tiles");
            // Counts failures in a row; each saved tile resets it.
            int failures = 0;
            for (int index = 0; index < tiles.length() && !cancelled; index++) {
                LifeRingApplication current = LifeRingApplication.getInstance();
                // Checked before every tile. If GeoData is not authenticated or the identity changed, the
                // run is treated as cancelled.
                if (!current.isGeoDataAuthenticated()
                        || !request.getString("identity").equals(String.valueOf(current.getSessionIdentity()))) {
                    cancelled = true;
                    break;
                }
                JSONObject tile = tiles.getJSONObject(index);
                File file = TileCache.resolveUrlFile(AppConstants.tilesDir, tile.getString("cache"));
                // The cache file's extension chooses the validator: ".png" is checked as png and
                // anything else as pbf.
                String inputKind = file.getName().endsWith(".png") ? "png" : "pbf";
                synchronized (lock) {
                    progress.getJSONArray("statuses").put(index, "downloading");
                }
                try {
                    byte[] body = null;
                    // Reuse an already cached tile when it is still valid.
                    if (file.isFile() && file.length() <= 8L * 1024 * 1024) {
                        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                            body = readLimited(in);
                        }
                        // An invalid cached tile falls through to a fresh download.
                        if (!TileCache.isValidTile(inputKind, body)) body = null;
                    }
                    if (body == null) {
                        HttpURLConnection http = (HttpURLConnection) new URL(tile.getString("url"))
                                .openConnection();
                        connection = http;
                        // Redirects are not followed, so a 3xx counts as a failed tile and the
                        // token is only sent to the checked URL.
                        http.setInstanceFollowRedirects(false);
                        http.setConnectTimeout(30_000);
                        http.setReadTimeout(60_000);
                        http.setRequestProperty("Authorization",
                                request.getString("authorization"));
                        try {
                            int status = http.getResponseCode();
                            if (status != HttpURLConnection.HTTP_OK) {
                                // A 401 gets a message asking the user to reopen the app; other
                                // codes give, for example, "Tile download failed (HTTP 503)."
                                throw new IOException(status == 401
                                        ? "Map authorization expired. Reopen LifeRing and retry remaining tiles."
                                        : "Tile download failed (HTTP " + status + ").");
                            }
                            try (java.io.InputStream in = http.getInputStream()) {
                                body = readLimited(in);
                            }
                        } finally {
                            // Runs even on error, so connection never points at a finished
                            // request.
                            http.disconnect();
                            connection = null;
                        }
                        if (!TileCache.isValidTile(inputKind, body)) {
                            throw new IOException("Tile response was invalid.");
                        }
                        // Checked again after the network wait, so a tile fetched after a cancel
                        // or for an old session is not written.
                        if (cancelled || !request.getString("identity").equals(
                                String.valueOf(current.getSessionIdentity()))) {
                            cancelled = true;
                            break;
                        }
                        File directory = file.getParentFile();
                        // mkdirs returns false when the directory already exists, so isDirectory
                        // decides whether storage is really missing.
                        if (!directory.mkdirs() && !directory.isDirectory()) {
                            throw new IOException("Map storage is unavailable.");
                        }
                        // Write to a temporary file first so a partial tile never replaces the cached one.
                        File temp = File.createTempFile("offline-", ".tmp", directory);
                        try (FileOutputStream out = new FileOutputStream(temp)) {
                            out.write(body);
                            // Syncs to disk before the rename, so the final file never holds
                            // unsynced data.
                            out.getFD().sync();
                        } catch (Throwable error) {
                            temp.delete();
                            throw error;
                        }
                        if (!temp.renameTo(file)) {
                            temp.delete();
                            throw new IOException("Map tile could not be saved. Check storage.");
                        }
                    }
                    synchronized (lock) {
                        progress.getJSONArray("statuses").put(index, "saved");
                        // bytes counts reused cached tiles as well as downloaded ones.
                        progress.put("bytes", progress.getLong("bytes") + body.length);
                    }
                    failures = 0;
                } catch (Exception error) {
                    // A failure caused by a cancel leaves the tile "downloading", which the final
                    // pass turns back into "waiting".
                    if (cancelled) break;
                    synchronized (lock) {
                        progress.getJSONArray("statuses").put(index, "failed");
                        progress.put("error", error.getMessage());
                    }
                    // Eight failures in a row, such as a 401 on every tile, end the run as
                    // partial.
                    if (++failures >= 8) break;
                }
                // Unforced, so it writes at most one checkpoint per second.
                saveProgress(false);
            }
            synchronized (lock) {
                try {
                    boolean complete = true;
                    JSONArray statuses = progress.getJSONArray("statuses");
                    for (int index = 0; index < statuses.length(); index++) {
                        if ("downloading".equals(statuses.optString(index))) {
                            statuses.put(index, "waiting");
                        }
                        if (!"saved".equals(statuses.optString(index))) complete = false;
                    }
                    // Cancelled wins over completed even if every tile was saved.
                    progress.put("phase", cancelled ? "cancelled"
                            : complete ? "completed" : "partial");
                } catch (Exception ignored) {}
            }
        } catch (Exception failure) {
            synchronized (lock) {
                try { progress.put("error", "Download interrupted. Retry remaining tiles."); }
                catch (Exception ignored) {}
            }
            synchronized (lock) {
                try {
                    boolean complete = true;
                    JSONArray statuses = progress.getJSONArray("statuses");
                    for (int index = 0; index < statuses.length(); index++) {
                        if ("downloading".equals(statuses.optString(index))) {
                            statuses.put(index, "waiting");
                        }
                        if (!"saved".equals(statuses.optString(index))) complete = false;
                    }
                    progress.put("phase", cancelled ? "cancelled"
                            : complete ? "completed" : "partial");
                } catch (Exception ignored) {}
            }
        } catch (Error failure) {
            synchronized (lock) {
                try {
                    boolean complete = true;
                    JSONArray statuses = progress.getJSONArray("statuses");
                    for (int index = 0; index < statuses.length(); index++) {
                        if ("downloading".equals(statuses.optString(index))) {
                            statuses.put(index, "waiting");
                        }
                        if (!"saved".equals(statuses.optString(index))) complete = false;
                    }
                    progress.put("phase", cancelled ? "cancelled"
                            : complete ? "completed" : "partial");
                } catch (Exception ignored) {}
            }
            throw failure;
        } finally {
            // Drop the bearer token once the download has ended.
            request.remove("authorization");
            // Forced, so the final phase is written whatever the throttle says.
            saveProgress(true);
            releaseWakeLock();
            stopForeground(true);
            // running stays true until onDestroy runs after this stopSelf and clears it.
            stopSelf();
        }
    }

    /**
     * Reads the whole stream in 16 KiB chunks. It throws if the total would pass 8,388,608 bytes
     * or if cancelled is set between chunks.
     */
    private static byte[] readLimited(java.io.InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (cancelled) throw new IOException("Download cancelled.");
            if (bytes.size() + count > 8 * 1024 * 1024)
                throw new IOException("Tile response was too large.");
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * Called under lock from handleCommand. Only a checkpoint smaller than 8 MiB is read, and a
     * parse failure leaves progress null, so status reports idle.
     */
    private static void loadProgressFile(LifeRingApplication app) {
        File checkpoint = new File(app.getFilesDir(), "offline-map-progress.json");
        if (checkpoint.isFile() && checkpoint.length() < 8 * 1024 * 1024) {
            try (java.io.InputStream input = new java.io.FileInputStream(checkpoint)) {
                String text = new String(readLimited(input), "UTF-8");
                progress = new JSONObject(text);
                // A download that was running when the process died can only be resumed by the user.
                if ("downloading".equals(progress.optString("phase"))
                        || "cancelling".equals(progress.optString("phase"))) {
                    progress.put("phase", "partial").put("error",
                            "Download interrupted. Retry remaining tiles.");
                    JSONArray statuses = progress.getJSONArray("statuses");
                    for (int index = 0; index < statuses.length(); index++) {
                        if ("downloading".equals(statuses.optString(index))) {
                            statuses.put(index, "waiting");
                        }
                    }
                }
            } catch (Exception ignored) { progress = null; }
        }
    }

    /**
     * Overwrites the checkpoint with the full progress JSON, ignoring write errors, then refreshes
     * the notification.
     */
    private void saveProgress(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - lastSaveTime < 1000L) return;
        lastSaveTime = now;
        synchronized (lock) {
            try (FileOutputStream out = new FileOutputStream(
                    new File(getFilesDir(), "offline-map-progress.json"))) {
                out.write(progress.toString().getBytes("UTF-8"));
            } catch (Exception ignored) {}
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Counts only saved tiles: with 120 of 500 saved it shows "120 / 500 tiles saved" and a bar at
     * 120 of 500.
     */
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Saving your maps").setOngoing(true);
        synchronized (lock) {
            JSONArray statuses = progress == null
                    ? new JSONArray() : progress.optJSONArray("statuses");
            int done = 0, total = statuses.length();
            for (int index = 0; index < total; index++) {
                if ("saved".equals(statuses.optString(index))) done++;
            }
            builder.setContentText(done + " / " + total + " tiles saved")
                    .setProgress(total, done, false);
        }
        android.content.Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE applies from Android M; tapping the notification opens the app's
            // launch activity.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }
        return builder.build();
    }

    /**
     * Synchronized, and checks isHeld first, because onDestroy and the worker's finally block can
     * both call it.
     */
    private synchronized void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Returns a copy made by a toString round trip, so callers cannot change the shared progress;
     * with no run known it returns an idle placeholder.
     */
    private static JSONObject snapshotProgress() throws JSONException {
        JSONObject current = progress;
        return current == null
                ? new JSONObject().put("id", "").put("phase", "idle")
                    .put("statuses", new JSONArray()).put("bytes", 0)
                : new JSONObject(current.toString());
    }
}
