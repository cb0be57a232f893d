package com.lornevex.android.apps.lifering.mumble;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The voice (Mumble) settings, read from the app's default preferences under the keys the
 * settings screens write. Values a list preference stores as text are read as numbers too.
 */
public class MumbleSettings {

	public static final String PREF_INPUT_METHOD = "audioInputMethod";
	public static final String PREF_MIC_SOURCE = "ptt_mic_source";
	public static final String PREF_HANDSET_MODE = "handset_mode";
	public static final String PREF_BT_ROUTE_MODE = "ptt_bt_route_mode";
	public static final String PREF_TOGGLE_PTT = "togglePtt";
	public static final String PREF_PTT_SOUND = "ptt_sound";
	public static final String PREF_VAD_THRESHOLD = "vadThreshold";
	public static final String PREF_INPUT_VOLUME = "inputVolume";
	public static final String PREF_INPUT_BITRATE = "input_bitrate";
	public static final String PREF_INPUT_QUALITY = "input_quality";
	public static final String PREF_INPUT_FREQUENCY = "input_frequency";
	public static final String PREF_FRAMES_PER_PACKET = "audio_per_packet";
	public static final String PREF_HALF_DUPLEX = "half_duplex";
	public static final String PREF_PREPROCESSOR = "preprocessor_enabled";
	public static final String PREF_NOISE_SUPPRESSOR = "ptt_noise_suppressor";
	public static final String PREF_ECHO_CANCELER = "ptt_acoustic_echo_canceler";
	public static final String PREF_GAIN_CONTROL = "ptt_automatic_gain_control";
	public static final String PREF_CERTIFICATE_PATH = "certificatePath";
	public static final String PREF_CERTIFICATE_PASSWORD = "certificatePassword";
	public static final String PREF_AUTO_RECONNECT = "autoReconnect";
	public static final String PREF_DISABLE_OPUS = "disableOpus";
	public static final String PREF_FORCE_TCP = "forceTcp";
	public static final String PREF_USE_TOR = "useTor";
	public static final String PREF_SELF_MUTED = "selfMuted";
	public static final String PREF_SELF_DEAFENED = "selfDeafened";

	private static MumbleSettings instance;

	private final Context context;
	private SharedPreferences preferences;

	private MumbleSettings(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	public static synchronized MumbleSettings getInstance(Context context) {
		if (instance == null) {
			instance = new MumbleSettings(context);
		}
		return instance;
	}

	/** Takes the preferences afresh (after another component replaced or cleared them). */
	public void reload() {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void refresh() {
		reload();
	}

	private int getNumber(String key, int fallback) {
		try {
			return preferences.getInt(key, fallback);
		} catch (ClassCastException text) {
			try {
				return Integer.parseInt(preferences.getString(key, String.valueOf(fallback)).trim());
			} catch (RuntimeException bad) {
				return fallback;
			}
		}
	}

	private boolean getFlag(String key, boolean fallback) {
		try {
			return preferences.getBoolean(key, fallback);
		} catch (ClassCastException text) {
			return Boolean.parseBoolean(preferences.getString(key, String.valueOf(fallback)));
		}
	}

	/** Transmit mode: "ptt" (push to talk), "voiceActivity" or "continuous". */
	public String getAudioMode() {
		return preferences.getString(PREF_INPUT_METHOD, "ptt");
	}

	public void setInputMode(String mode) {
		preferences.edit().putString(PREF_INPUT_METHOD, mode).apply();
	}

	/** Jumble's transmit mode number: 0 voice activity, 1 push to talk, 2 continuous. */
	public int getTransmitModeValue() {
		String mode = getAudioMode();
		if ("voiceActivity".equals(mode)) {
			return 0;
		}
		if ("continuous".equals(mode)) {
			return 2;
		}
		return 1;
	}

	/** Microphone source: "auto", "bluetooth", "mic" or "phone". */
	public String getAudioInputMethod() {
		return preferences.getString(PREF_MIC_SOURCE, "auto");
	}

	public String getAudioInput() {
		return getAudioInputMethod();
	}

	public boolean isHandsetMode() {
		return getFlag(PREF_HANDSET_MODE, false);
	}

	/** How a Bluetooth headset is held while talking: "latched" or "per_transmission". */
	public String getBluetoothRouteMode() {
		return preferences.getString(PREF_BT_ROUTE_MODE, "transient");
	}

	public boolean isToggleMode() {
		return getFlag(PREF_TOGGLE_PTT, false);
	}

	public boolean isPttSoundEnabled() {
		return getFlag(PREF_PTT_SOUND, false);
	}

	/** Voice activity threshold, 0..1 (stored as percent). */
	public float getVadThreshold() {
		return getNumber(PREF_VAD_THRESHOLD, 50) / 100f;
	}

	public float getDetectionThreshold() {
		return getVadThreshold();
	}

	/** Input gain, 1 = unchanged (stored as percent). */
	public float getAmplitudeBoost() {
		return getNumber(PREF_INPUT_VOLUME, 100) / 100f;
	}

	/** Encoder bitrate in bits per second. */
	public int getInputQuality() {
		return getNumber(PREF_INPUT_QUALITY, 40000);
	}

	public int getInputBitrate() {
		return getNumber(PREF_INPUT_BITRATE, getInputQuality());
	}

	/** Sample rate in Hz. */
	public int getInputFrequency() {
		return getNumber(PREF_INPUT_FREQUENCY, 48000);
	}

	public int getFramesPerPacket() {
		return getNumber(PREF_FRAMES_PER_PACKET, 2);
	}

	public boolean isHalfDuplex() {
		return getFlag(PREF_HALF_DUPLEX, false);
	}

	public boolean isPreprocessorEnabled() {
		return getFlag(PREF_PREPROCESSOR, true);
	}

	public boolean isNoiseSuppressorEnabled() {
		return getFlag(PREF_NOISE_SUPPRESSOR, false);
	}

	public boolean isEchoCancelerEnabled() {
		return getFlag(PREF_ECHO_CANCELER, false);
	}

	public boolean isAutoGainEnabled() {
		return getFlag(PREF_GAIN_CONTROL, false);
	}

	public boolean isAutomaticGainControlEnabled() {
		return isAutoGainEnabled();
	}

	/** The client certificate (PKCS12 file) as bytes, or null when none is set or readable. */
	public byte[] getCertificate() {
		String path = preferences.getString(PREF_CERTIFICATE_PATH, null);
		if (path == null || path.isEmpty()) {
			return null;
		}
		File file = new File(path);
		if (!file.isFile() || file.length() > Integer.MAX_VALUE) {
			return null;
		}
		byte[] data = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					return null;
				}
				off += n;
			}
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	public void setCertificatePath(String path) {
		preferences.edit().putString(PREF_CERTIFICATE_PATH, path).apply();
	}

	public String getCertificatePassword() {
		return preferences.getString(PREF_CERTIFICATE_PASSWORD, "");
	}

	public boolean isAutoReconnectEnabled() {
		return getFlag(PREF_AUTO_RECONNECT, true);
	}

	public boolean isOpusDisabled() {
		return getFlag(PREF_DISABLE_OPUS, false);
	}

	public boolean isTcpForced() {
		return getFlag(PREF_FORCE_TCP, false);
	}

	public boolean isTorEnabled() {
		return getFlag(PREF_USE_TOR, false);
	}

	public boolean isSelfMuted() {
		return getFlag(PREF_SELF_MUTED, false);
	}

	public boolean isSelfDeafened() {
		return getFlag(PREF_SELF_DEAFENED, false);
	}

	/** Keeps the self mute/deafen the server reports, so a reconnect restores it. */
	public void applySelfState(boolean muted, boolean deafened) {
		preferences.edit().putBoolean(PREF_SELF_MUTED, muted).putBoolean(PREF_SELF_DEAFENED, deafened).apply();
	}
}
