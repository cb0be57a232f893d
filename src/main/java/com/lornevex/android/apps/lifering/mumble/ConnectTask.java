/*
 * Builds the connect intent for the Mumble service on a background thread, then starts the service
 * with it on the main thread. doInBackground reads settings, picks an input source code and an
 * output stream, and copies settings, stored certificate digests and, for saved servers, mute and
 * ignore lists into extras. onPostExecute passes the returned intent to startService. Only the
 * first Server given to execute is used.
 */
package com.lornevex.android.apps.lifering.mumble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;

import com.cyvavia.media.android.R;
import com.mimerio.jumble.model.Server;

import java.util.ArrayList;

public class ConnectTask extends AsyncTask<Server, Void, Intent> {
	private Context context;
	private ServerStore serverStore;
	private MumbleSettings settings;
	public ConnectTask(Context context, ServerStore serverStore) {
		this.context = context;
		this.serverStore = serverStore;
		this.settings = MumbleSettings.getInstance(context);
	}
	/**
	 * Returns true only when the default adapter exists, is enabled and reports the headset
	 * profile connected; any exception, including a missing Bluetooth permission, counts as no
	 * headset.
	 */
	private boolean isHeadsetConnected() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) return false;
		try {
			int headsetState = adapter.getProfileConnectionState(
					BluetoothProfile.HEADSET);
			return headsetState == BluetoothProfile.STATE_CONNECTED;
		} catch (SecurityException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	@Override
	protected Intent doInBackground(Server... server) {
		Server connectServer = server[0];
		// Runs before any setting below is read.
		settings.refresh();
		// Determine audio source from settings, with auto-detection
		int inputSource;
		int outputStream;
		// Source codes passed on are 0 for Bluetooth and 1 for the microphone. Handset mode always
		// sends 0; otherwise the audio input setting decides, with auto checking for a connected
		// headset and unknown values falling back to 1.
		if (!settings.isHandsetMode()) {
			String audioSource = settings.getAudioInput();
			if ("bluetooth".equals(audioSource)) {
				inputSource = 0;
			} else if ("mic".equals(audioSource)) {
				inputSource = 1;
			} else if ("auto".equals(audioSource)) {
				// Auto: use Bluetooth if headset connected, else mic
				inputSource = isHeadsetConnected() ? 0 : 1;
			} else {
				inputSource = 1; // fallback to mic
			}
		} else {
			inputSource = 0;
		}
		// Handset mode plays on the voice-call stream, everything else on the music stream.
		if (settings.isHandsetMode()) {
			outputStream = AudioManager.STREAM_VOICE_CALL;
		} else {
			outputStream = AudioManager.STREAM_MUSIC;
		}
		// If the package lookup fails the version stays empty, and the client name ends in a
		// trailing space.
		String version = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Intent connectIntent = new Intent(context, AgisMumbleService.class);
		connectIntent.putExtra("server", connectServer);
		connectIntent.putExtra("client_name", context.getString(R.string.app_name) + " " + version);
		// The transmit mode and the reconnect delay below are fixed values, not read from
		// settings.
		connectIntent.putExtra("transmit_mode", 1);
		connectIntent.putExtra("detection_threshold", settings.getDetectionThreshold());
		connectIntent.putExtra("amplitude_boost", settings.getAmplitudeBoost());
		connectIntent.putExtra("certificate", settings.getCertificate());
		connectIntent.putExtra("certificate_password", settings.getCertificatePassword());
		connectIntent.putExtra("auto_reconnect", settings.isAutoReconnectEnabled());
		connectIntent.putExtra("auto_reconnect_delay", 10000);
		connectIntent.putExtra("use_opus", !settings.isOpusDisabled());
		connectIntent.putExtra("input_frequency", settings.getInputFrequency());
		connectIntent.putExtra("input_quality", settings.getInputQuality());
		connectIntent.putExtra("force_tcp", settings.isTcpForced());
		connectIntent.putExtra("use_tor", settings.isTorEnabled());
		// The cast requires the store to return an ArrayList; any other List type throws
		// ClassCastException here.
		connectIntent.putStringArrayListExtra("access_tokens", (ArrayList<String>) serverStore.getCertificateDigests(connectServer.getId()));
		connectIntent.putExtra("audio_source", inputSource);
		connectIntent.putExtra("audio_stream", outputStream);
		connectIntent.putExtra("frames_per_packet", settings.getFramesPerPacket());
		connectIntent.putExtra("trust_store", KeyStoreHelper.getKeyStorePath(context));
		connectIntent.putExtra("trust_store_password", KeyStoreHelper.getKeyStorePassword());
		connectIntent.putExtra("trust_store_format", KeyStoreHelper.getKeyStoreType());
		connectIntent.putExtra("half_duplex", settings.isHalfDuplex());
		connectIntent.putExtra("enable_preprocessor", settings.isPreprocessorEnabled());
		connectIntent.putExtra("enable_noise_suppressor", settings.isNoiseSuppressorEnabled());
		connectIntent.putExtra("enable_acoustic_echo_canceler", settings.isEchoCancelerEnabled());
		connectIntent.putExtra("enable_automatic_gain_control", settings.isAutomaticGainControlEnabled());
		// Only saved servers get the history extras; both lists are looked up by server id and
		// rely on the same ArrayList cast.
		if (connectServer.isSaved()) {
			// Pass local mute/ignore history to the service
			ArrayList<Integer> muteHistory = (ArrayList<Integer>) serverStore.getUserIds(connectServer.getId());
			ArrayList<Integer> ignoreHistory = (ArrayList<Integer>) serverStore.getChannelIds(connectServer.getId());
			connectIntent.putExtra("local_mute_history", muteHistory);
			connectIntent.putExtra("local_ignore_history", ignoreHistory);
		}
		// The action marks the intent for the service as a connect request.
		connectIntent.setAction("com.mimerio.jumble.CONNECT");
		return connectIntent;
	}
	@Override
	protected void onPostExecute(Intent result) {
		super.onPostExecute(result);
		// Runs on the main thread with the intent built above, using the context stored at
		// construction.
		context.startService(result);
	}
}
