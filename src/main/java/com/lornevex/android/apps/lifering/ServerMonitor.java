package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the server link while the emergency screen runs: every 30 seconds it starts the
 * socket service again when the service has stopped. stop() ends the watch.
 */
public class ServerMonitor implements Runnable {
	static final long INTERVAL_MS = 30000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean stopped;

	public ServerMonitor() {
		handler.postDelayed(this, INTERVAL_MS);
	}

	@Override
	public void run() {
		if (stopped) {
			return;
		}
		LifeRingApplication app = LifeRingApplication.getInstance();
		if (app != null && !LongRunningService.isRunning()) {
			Intent intent = new Intent(app, LongRunningService.class).setAction("STARTFOREGROUND_ACTION");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				app.startForegroundService(intent);
			} else {
				app.startService(intent);
			}
		}
		handler.postDelayed(this, INTERVAL_MS);
	}

	public void stop() {
		stopped = true;
		handler.removeCallbacks(this);
	}
}
