package com.lornevex.android.apps.lifering;

import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.lornevex.android.apps.lifering.util.Logger2;

/**
 * Starts the app's shared MediaRecorder once the camera preview surface is ready. The recorder's
 * sources and output are set up by whoever created it; a failure releases it.
 */
public class VideoStreamTask extends AsyncTask<Void, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Void... params) {
		LifeRingApplication app = LifeRingApplication.getInstance();
		MediaRecorder recorder = app == null ? null : app.getMediaRecorder();
		if (recorder == null) {
			return false;
		}
		try {
			recorder.prepare();
			recorder.start();
			return true;
		} catch (Exception e) {
			Logger2.error("VideoStreamTask", "start failed: " + e.getMessage());
			recorder.release();
			app.setMediaRecorder(null);
			return false;
		}
	}
}
