package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mumble.MumbleFileTask;
import com.lornevex.android.apps.lifering.openLayer.NativeSessionState;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.ReportStore;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore;
import com.lornevex.android.apps.lifering.voicecall.history.HistoryRules;
import com.lornevex.android.widget.CommandTable;
import app.net.Connection2;
import app.messages.AcknowledgePool;
import app.messages.AddressBook;
import app.messages.AlertBook;
import app.messages.AppPreferences;
import app.messages.LocationInit;
import app.messages.TrackFile;
import app.messages.TrackRecordList;
import app.messages.UpperKey;
import app.messages.UserLog;
import app.protocol.message.Packet;
import app.store.CacheStore;
import app.store.ValueMap;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class LifeRingApplication extends Application implements
		SharedPreferences.OnSharedPreferenceChangeListener, uk.vallaren.connect.e.b,
		uk.vallaren.connect.e.g, uk.vallaren.connect.e.a, uk.vallaren.connect.e.f
{
	private static LifeRingApplication instance;
	private VoiceCallSession callManager;
	private MumbleServiceBridge callListener;
	private SurfaceHolder surfaceHolder;
	public StringBuilder logBuffer;
	private long activeCallId;
	private volatile VoiceCallState activeSession;
	private AppPreferences applicationSettings;
	private AddressBook connection;
	private TrackRecordList activityLog;
	private AcknowledgePool msgEventDispatcher;
	private UpperKey upperKey;
	public String[] pttGroupNames;
	private String logTag;
	Toolbar toolbar;
	private AlertBook pttWebsockConnection;
	private boolean bWaitingEvent;
	private ProgressBar infoProgress;
	ArrayList<String> subscribedChannels;
	private File userDir;
	public BluetoothSocket deviceSocket;
	private ReportStore kmlLayerManager;
	private AudioTrack audioTarget;
	LinkedBlockingQueue<Packet> queue;
	private int connectionCount;
	private WebView imageDisplay;
	private WebView selectedDisplay;
	private LocationInit userInfo;
	public TrackSession trackState;
	private final String className = LifeRingApplication.class.getSimpleName();
	/**
	 * Guards callManager, callListener, currentInput and trackInputType as one unit;
	 * updateVoiceSession reads and swaps them only while holding it.
	 */
	private final Object sessionLock = new Object();
	private String currentInput = "";
	private String trackInputType = "";
	private String lastMessage = null;
	private CacheStore cacheManager = new CacheStore();
	private ValueMap parameters = new ValueMap();
	private Connection2 frameDecoder;
	public boolean floatingButtonEnabled;
	private final NativeSessionState locationLayer;
	private int audioBufferSize;
	private AudioRecord audioSource;
	byte[] buffer;
	private Thread audioThread;
	byte[] playbackBuffer;
	public boolean reenableLocMgr;
	public int displayMode;
	MumbleFileTask fileLoadTask;
	public ServiceConnection serviceConnection;
	private String selectedImageFile;
	private boolean bConnectedP;
	Thread listenerThread;

	/**
	 * Installs a voice session for the current call sign in two locked phases. The first reads the
	 * credentials, and the session is built outside the lock. The second re-checks and swaps it
	 * in. The old session is shut down and the new one started after the lock is released, so
	 * neither call runs while sessionLock is held.
	 */
	private void updateVoiceSession()
	{
		final String callSign;
		final String identityKey;
		final MumbleServiceBridge listener;
		synchronized (this.sessionLock)
		{
			if (this.pttWebsockConnection == null)
				callSign = "";
			else
				callSign = this.pttWebsockConnection.getValue().trim();
			identityKey = buildHistoryKey(callSign);
			// No rebuild when the installed session already matches this call sign
			// (case-insensitive) and history key.
			if ((this.callManager != null) && (this.currentInput.equalsIgnoreCase(callSign)) && (this.trackInputType.equals(identityKey)))
				return;
			if (this.callListener == null)
				this.callListener = new MumbleServiceBridge();
			listener = this.callListener;
		}
		// Opening history and building the session happen unlocked, so slow setup does not block
		// other holders of sessionLock.
		final CallHistoryStore historyStore = openHistory(callSign, identityKey);
		final VoiceCallSession updatedSession = createCallSession(callSign, listener, historyStore);
		VoiceCallSession inactiveSession = null;
		boolean continueConnect = false;

		// Re-check under the lock: the credentials may have changed while the session was built.
		synchronized (this.sessionLock)
		{
			final String latestCredential;
			if (this.pttWebsockConnection == null)
				latestCredential = "";
			else
				latestCredential = this.pttWebsockConnection.getValue().trim();
			final String latestIdentityKey = buildHistoryKey(latestCredential);

			if (!latestCredential.equalsIgnoreCase(callSign) || !latestIdentityKey.equals(identityKey))
				return;
			// Another caller may have installed a matching session while this one was being built;
			// keep theirs.
			if ((this.callManager != null) && (this.currentInput.equalsIgnoreCase(callSign)) && (this.trackInputType.equals(identityKey)))
				return;
			inactiveSession = this.callManager;
			this.callManager = updatedSession;
			this.currentInput = callSign;
			this.trackInputType = identityKey;
			// The new session is always installed but only started when connectionCount is exactly
			// 2.
			continueConnect = (this.connectionCount == 2);
		}

		if (inactiveSession != null)
			inactiveSession.shutdown();
		if (continueConnect)
			updatedSession.start();
	}

	/**
	 * Page offsets 9 to 12 map to "1;" to "4;", so 11 gives "3;". Anything else returns null.
	 */
	private String toCommandCode(int pageOffset)
	{
		switch (pageOffset)
		{
		case 9:
			return "1;";
		case 10:
			return "2;";
		case 11:
			return "3;";
		case 12:
			return "4;";
		default:
			return null;
		}
	}

	/**
	 * The renderer refreshes only when clearSession reports true and a renderer exists.
	 */
	private void refreshStatus() {
		if (locationLayer.clearSession()) {
			final OpenLayerRenderer r = getOpenLayerRenderer();
			if (r != null) {
				r.refresh();
			}
		}
	}

	/**
	 * Format is ownerId|ownerType|label. The label is empty without current preferences or a
	 * record, so owner 42 of type 3 gives "42|3|".
	 */
	private String buildStatusSummary() {
		final StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(getConfig().getOwnerId()));
		sb.append("|");
		sb.append(getConfig().getOwnerType());
		sb.append("|");
		sb.append(
				(AppPreferences.current() == null || AppPreferences.current().getRecord() == null)
						? ""
						: AppPreferences.current().getRecord().getLabel());
		return sb.toString();
	}

	/**
	 * Needs both the route store and a socket. The socket is set before the running flag and
	 * thread start.
	 */
	private void startRecordingSession()
	{
		if (getRouteStore() == null || deviceSocket == null)
			return;
		getRouteStore().setSocket(deviceSocket);
		getRouteStore().setRunning(true);
		getRouteStore().startThread();
	}

	/**
	 * Acts only when an alert is pending and the service is running and connected, or when the
	 * transport mode is UDP_RECEIVE. The listener thread starts only while client count is above
	 * zero and no thread exists yet. Any Throwable is swallowed.
	 */
	private void monitorServiceHealth() {
		try {
		if ((hasPendingAlert() && LongRunningService.isRunning() && LongRunningService.isConnected2()) || (getConfig().getTransportMode().equals(AppConstants.NetworkRole.UDP_RECEIVE.name().trim())))
		{
			int i = LongRunningService.getClientCount();
			if (i > 0)
			{
				if (getConfig().isLevelEnabled(AppConstants.LogLevel2.DEBUG)) {
					try {
						Logger2.error(logTag, "Processing "+i+" msgs this second");
						LifeRingApplication lr = getInstance();
						UserLog buffer = lr.getDataManager();
						buffer.logEntryToLevel('N', logTag, "Processing "+i+" msgs this second", UserLog.LEVEL_TWO);
						// Reads back the last LEVEL_TWO entry, index count - 1, into logBuffer.
						logBuffer.append(buffer.getEntry(buffer.getCount(UserLog.LEVEL_TWO) - 1, UserLog.LEVEL_TWO).toText() + "\n");
					} catch (Exception ex) {

					}
				}
				if (this.listenerThread == null)
				{
					this.startListenerThread();
				}
			}
		}
		} catch (Throwable t) {

		}
	}

	private void processPendingItems()
	{
		if ((getMessageManager() == null) || (getMessageManager().getMessages() == null))
			return;
		Iterator<TrackFile> iterator = getMessageManager().getMessages().iterator();
		while (iterator.hasNext())
			applyTrack((TrackFile)iterator.next());
	}

	private void flushAudioBuffer()
	{
		if (!this.floatingButtonEnabled || getFloatingButton() == null)
			return;
		getFloatingButton().refreshState();
	}

	private void startLogLoadTask()
	{

		// Runs the load at most once while fileLoadTask stays set.
		if (this.fileLoadTask == null) {
			this.fileLoadTask = new MumbleFileTask(this) {
				@Override
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					return;
				}
			};
			this.fileLoadTask.execute(new Void[0]);
		}
	}

	private void updateStatusDisplay()
	{
		if (CommandTable.holdOn && getInfoText().isShown())
		{
			String infoText = getDiagnosticsText();
			getInfoText().setText(infoText);
			isFeatureEnabled(AppConstants.LogLevel2.DEBUG);
		}
	}

	/**
	 * Light or compact themes use surface, text and accent colours. Otherwise the alternate
	 * surface, muted text and white at alpha 209 (about 82%) are used. A disabled toolbar dims to
	 * 0.76 and its icon to 0.66.
	 */
	private void applyToolbarStyle(boolean loginEnabled) {
		if (this.toolbar == null) {
			return;
		}

		ThemeSettings settings = ThemeSettings.from(this);
		boolean lightMode = settings.isLightTheme() || settings.isCompactTheme();
		int background = lightMode ? settings.surfaceColor : settings.surfaceColorAlt;
		int chrome = lightMode ? settings.textColor : settings.mutedTextColor;
		int subtitle = lightMode ? settings.accentColor : Color.argb(209, 255, 255, 255);

		GradientDrawable chromeBackground = new GradientDrawable();
		chromeBackground.setColor(background);
		chromeBackground.setCornerRadius(dpToPx(settings.isCompactTheme() ? 14f : 28f));
		// Stroke width never drops below 1 px on low-density screens.
		chromeBackground.setStroke(Math.max(1, Math.round(dpToPx(1f))), Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			this.toolbar.setBackground(chromeBackground);
		} else {
			this.toolbar.setBackgroundDrawable(chromeBackground);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.toolbar.setElevation(dpToPx(settings.isCompactTheme() ? 8f : 10f));
			this.toolbar.setTranslationZ(dpToPx(settings.isCompactTheme() ? 4f : 5f));
		}
		this.toolbar.setEnabled(loginEnabled);
		this.toolbar.setAlpha(loginEnabled ? 1f : 0.76f);

		ImageView icon = this.toolbar.findViewById(R.id.login_toolbar_icon);
		if (icon != null) {
			Drawable drawable = ContextCompat.getDrawable(
					this,
					R.drawable.lr_sign_in_account_check
			);
			if (drawable != null) {
				// Drawables loaded from one resource share state; mutate keeps this tint from
				// changing other users.
				drawable = drawable.mutate();
				drawable.setColorFilter(chrome, PorterDuff.Mode.SRC_IN);
				icon.setImageDrawable(drawable);
			}
			icon.setAlpha(loginEnabled ? 1f : 0.66f);
		}

		TextView title = this.toolbar.findViewById(R.id.login_toolbar_title);
		if (title != null) {
			title.setText(R.string.sign_in_title);
			title.setTextColor(chrome);
			// Compact themes take sizes from settings; others use 17sp title and 13sp subtitle.
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.isCompactTheme() ? settings.titleSize : 17f);
			title.setTypeface(settings.isCompactTheme() ? settings.titleTypeface(this) : Typeface.create("sans-serif-medium", Typeface.NORMAL));
			title.setIncludeFontPadding(false);
		}

		TextView subtitleView = this.toolbar.findViewById(R.id.login_toolbar_subtitle);
		if (subtitleView != null) {
			subtitleView.setText(loginEnabled ? R.string.sign_in_subtitle : R.string.login_unavailable);
			subtitleView.setTextColor(subtitle);
			subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.isCompactTheme() ? settings.subtitleSize : 13f);
			subtitleView.setTypeface(settings.isCompactTheme() ? settings.subtitleTypeface(this) : Typeface.create("sans-serif-medium", Typeface.NORMAL));
			subtitleView.setIncludeFontPadding(false);
		}
	}

	/**
	 * Modes 5 and 7 start the service unless it is already running and connected. Mode 3 and
	 * unlisted modes do nothing. Mode 1 acts only with a pending alert. Any exception is
	 * swallowed.
	 */
	private void ensureServiceRunning(boolean strictMode) {
		try {
			int mode = getSyncMode();
			switch (mode) {
				case 3:
					break;
				case 5: {
					if (LongRunningService.isRunning() && LongRunningService.isConnected2())
						break;
					// From Android 8 a background app must use startForegroundService to launch a
					// service.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
					} else {
						startService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
					}
					break;
				}
				case 1: {
					if (!hasPendingAlert())
						break;
					// This counts a failure rather than restarting. displayMode climbs 0 to 6 over
					// six hits, and the seventh hit resets it to 0 and requests close. Passing
					// strictMode=true ignores foreground activity.
					if (LongRunningService.isRunning() || LongRunningService.getReceivedCount() > 5 || ((!strictMode) && isForegroundActive()))
					{
						setAudioMode(1);
						setConnectionState(0);
						if (displayMode > 5)
						{
							displayMode = 0;
							LongRunningService.requestClose();
						} else {
							displayMode++;
						}
						Logger2.error(logTag,
								String.format("%s - Error - ongoing exceptions encountered in communications service...unable to continue %b %b %d", this.className, LongRunningService.isSocketOpen(), LongRunningService.isConnected2(), getRetryCount()));
					}
					else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
						} else {
							startService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
						}
					}
					break;
				}
				case 7: {
					if (LongRunningService.isRunning() && LongRunningService.isConnected2())
						break;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
					} else {
						startService((new Intent(this.getContext(), LongRunningService.class)).setAction("STARTFOREGROUND_ACTION"));
					}
					break;
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Missing userInfo or owner id gives an empty owner and type 0.
	 */
	private String buildHistoryKey(final String credential)
	{
		final String ownerId = (this.userInfo == null) || (this.userInfo.getOwnerId() == null) ? "" : this.userInfo.getOwnerId();
		return HistoryRules.buildKey(ownerId, this.userInfo == null ? 0 : this.userInfo.getOwnerType(), credential);
	}

	/**
	 * Returns null for null or empty input. Unmatched phrases go out unchanged as "proc" on
	 * ACTION_BUTTON_PRESS. Branches that return early replace the action or extras instead.
	 */
	private Intent buildCommandIntent(String cmdName)
	{
		String cmdNameLC;
		Intent localIntent = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
		if ((cmdName != null) && (cmdName.length() != 0))
		{
			// Holds the spoken phrase as given, because cmdName is overwritten below.
			cmdNameLC = cmdName;
			if(cmdName.equals("zoom in")) {
				cmdName = "ZOOM_IN";
			} else if(cmdName.equals("zoom out")) {
				cmdName = "ZOOM_OUT";
			} else if(cmdName.equals("zoom center")) {
				cmdName = "HOME";
			} else if(cmdName.equals("pan left")) {
				// Pan directions: 1 up, 2 down, 3 left, 4 right.
				localIntent.setAction("com.lornevex.android.private.MAP_PAN");
				localIntent.putExtra("direction", 3);
				return localIntent;
			} else if(cmdName.equals("pan right")) {
				localIntent.setAction("com.lornevex.android.private.MAP_PAN");
				localIntent.putExtra("direction", 4);
				return localIntent;
			} else if(cmdName.equals("pan up")) {
				localIntent.setAction("com.lornevex.android.private.MAP_PAN");
				localIntent.putExtra("direction", 1);
				return localIntent;
			} else if(cmdName.equals("pan down")) {
				localIntent.setAction("com.lornevex.android.private.MAP_PAN");
				localIntent.putExtra("direction", 2);
				return localIntent;
			} else if(cmdName.equals("report emergency")) {
				cmdName = "com.lornevex.android.private.EMERGENCY_ME";
				localIntent.setAction(cmdName);
				return localIntent;
			} else if(cmdName.equals("wilco") || cmdName.equals("cantco") ||
										cmdName.equals("haveco") || cmdName.equals("acknowledge") ||
										cmdName.equals("start text") || cmdName.equals("okay") ||
										cmdName.equals("delete text") || cmdName.equals("cancel") ||
										cmdName.equals("start text") || cmdName.equals("okay") ||
										cmdName.equals("delete text") || cmdName.equals("cancel") ||
										cmdName.equals("start text") || cmdName.equals("cancel") ||
										cmdName.equals("okay") || cmdName.equals("delete text")) {
				// Acknowledgement and text phrases become the intent action itself, with no "proc"
				// extra.
				localIntent.setAction(cmdNameLC);
				return localIntent;
			} else if(cmdName.equals("toggle readout")) {
				// Readout also resets the command page to -1 before sending.
				CommandTable.currentPage = -1;
				cmdName = "READOUT_SCREEN";
			} else if(cmdName.equals("show chat")) {
				cmdName = "MSG_CHAT";
				localIntent.putExtra("proc", cmdName);
				localIntent.putExtra("goldeni", true);
				return localIntent;
			} else if(cmdName.equals("record audio")) {
				cmdName = "MIC";
				localIntent.putExtra("proc", cmdName);
				localIntent.putExtra("goldeni", true);
				return localIntent;
			} else if(cmdName.contains("create") && cmdName.contains("track")) {
				cmdName = "create !optional(friendly|hostile|unknown) track";
				localIntent.putExtra("proc", cmdName);
				localIntent.putExtra("cmd", cmdNameLC);
				return localIntent;
			} else if(cmdName.equals("hook me")) {
				localIntent.setAction("com.lornevex.android.private.ACTION_CENTER_TRACK");
				localIntent.putExtra("idx", AppPreferences.currentIndex());
				return localIntent;
			} else if(cmdName.startsWith("hook track")) {
				cmdName = "hook track";
				localIntent.putExtra("proc", cmdName);
				// The part after the 10-character prefix, trimmed; "hook track alpha 1" gives
				// "alpha 1".
				cmdName = cmdNameLC.substring(cmdName.length(), cmdNameLC.length()).trim();
				localIntent.putExtra("name", cmdName);
				return localIntent;
			} else if(cmdName.equals("exit lifering")) {
				localIntent.setAction("com.lornevex.android.private.SMS_SHUTDOWN");
				localIntent.putExtra("shutdown", true);
				return localIntent;
			} else if(cmdName.equals("internet maps")) {
				// The map branches dereference userInfo without a null check, so it must be set.
				// Name and path are cleared before switching.
				this.userInfo.resetMapState();
				this.userInfo.setMapName("");
				this.userInfo.setMapPath("");
				cmdName = "MAPS_IMAP";
			} else if(cmdName.equals("military maps")) {
				this.userInfo.resetMapState();
				this.userInfo.setMapName("");
				this.userInfo.setMapPath("");
				cmdName = "MAPS_MMAP";
			} else if(cmdName.equals("commercial maps")) {
				this.userInfo.resetMapState();
				this.userInfo.setMapName("");
				this.userInfo.setMapPath("");
				cmdName = "MAPS_CMAP";
			} else if(cmdName.equals("satellite maps")) {
				this.userInfo.resetMapState();
				this.userInfo.setMapName("");
				this.userInfo.setMapPath("");
				cmdName = "MAPS_IMAGE";
			} else if(cmdName.equals("stream video")) {
				cmdName = "TRACK_VAMP";
			}
			localIntent.putExtra("proc", cmdName);
			return localIntent;
		}
		return null;
	}

	// Accepts 1 to 19 UTF-8 bytes without spaces or control characters.
	private static boolean isValidIdentifier(String value)
	{
		// The limit counts UTF-8 bytes, so 7 characters of 3 bytes each (21 bytes) fail although
		// the string is short.
		if ((value == null) || (value.length() == 0) || (value.getBytes(StandardCharsets.UTF_8).length > 19))
			return false;
		int i = 0;
		while (i < value.length())
		{
			char ch = value.charAt(i);
			if ((ch <= 32) || (ch == 127))
				return false;
			i++;
		}
		return true;
	}

	/**
	 * Checks run in order and the first match wins, so "cancel_declined" gives "cancel". Null,
	 * empty or unrecognised text gives "teardown". Locale.US keeps lowercasing independent of the
	 * device language.
	 */
	private static String mapCallStatus(String status)
	{
		String s = status == null ? "" : status.toLowerCase(Locale.US);
		if (s.contains("answer"))
			return "answered_elsewhere";
		if (s.contains("timeout") || s.contains("expired") || s.contains("no_answer"))
			return "timeout";
		if (s.contains("cancel"))
			return "cancel";
		if (s.contains("declin"))
			return "decline";
		if (s.contains("active") || s.contains("accept") || s.contains("snapshot"))
			return "active";
		return "teardown";
	}

	private float dpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	/**
	 * Returns a prepared player, or null on any failure. Without attributes it defers to
	 * MediaPlayer.create on the application instance.
	 */
	private MediaPlayer createMediaPlayer(int resId, boolean useAttributes, int legacyAudioStreamType) {
		if (!useAttributes) {
			return MediaPlayer.create(instance, resId);
		}

		AssetFileDescriptor descriptor = null;
		MediaPlayer player = null;
		try {
			descriptor = instance.getResources().openRawResourceFd(resId);
			if (descriptor == null) {
				return null;
			}
			player = new MediaPlayer();
			// Attributes or stream type must be set before prepare. API 21+ uses
			// voice-communication speech, and older devices use the given legacy stream type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
				attrBuilder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
				player.setAudioAttributes(attrBuilder.build());
			} else {
				player.setAudioStreamType(legacyAudioStreamType);
			}
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			player.prepare();
			return player;
		} catch (Exception err) {
			// A half-built player is released; the prepared one is handed to the caller.
			if (player != null) {
				try { player.release(); } catch (Exception ignored) {}
			}
			return null;
		} finally {
			// The player does not need the descriptor once setDataSource returns, so it is closed
			// on every path.
			if (descriptor != null) {
				try { descriptor.close(); } catch (Exception ignored) {}
			}
		}
	}

}
