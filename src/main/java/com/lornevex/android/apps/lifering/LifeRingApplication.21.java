package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.googleMaps.MapHelper;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.AppSettings;
import com.lornevex.android.apps.lifering.util.ReportStore;
import com.lornevex.android.apps.lifering.voicecall.CallCuePlayer;
import com.lornevex.android.apps.lifering.voicecall.CallStateMachine;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallActivity;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallNotifier;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.widget.MyHorizontalLayout;
import com.lornevex.android.widget.SymbolCatalog;
import com.lornevex.android.widget.SymbolIcons;
import com.lornevex.android.widget.SymbolTable;
import com.cyvavia.media.android.AgisMediaClientLibrary;
import com.cyvavia.media.core.model.main.client.ClientModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;
import org.velrolor.osm.views.RotateView;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import app.MessagingCore;
import app.audio.AudioEncoder;
import app.mapping.MapSettings;
import app.messages.AppPreferences;
import app.messages.ChatManager;
import app.messages.DBRecord;
import app.messages.FreeTextMessageList;
import app.messages.LocationInit;
import app.messages.SegmentList;
import app.messages.UpperKey;
import app.network.NetworkClient;
import app.storage.ConfigStore;

public class LifeRingApplication extends Application implements
		SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f {
	private VoiceCallSession callManager;
	private SurfaceHolder surfaceHolder;
	private Handler uiHandler;
	double currentRange;
	private Vibrator vibrator;
	private VoiceCallNotifier callListener2;
	private Hashtable<String, DBRecord> channelCache;
	private CallCuePlayer callController;
	private VoiceCallActivity voiceCallActivity;
	private VoiceCallDeck activeCall;
	/**
	 * Written from other threads and read without the lock, so it is volatile.
	 */
	private volatile VoiceCallState activeSession;
	private long lastTimestamp;
	private MapHelper locationManager;
	private int tickCount;
	private long lastUpdateTime;
	private AppPreferences audioCodec;
	public CircleButton callButton;
	private AppConstants.EncodingMode contextMenu;
	private String logTag;
	boolean started;
	private ChatManager contactList;
	public TextView statusText2;
	private boolean enabled;
	private ProgressBar progressBar;
	private Random random;
	private long randomSeed;
	private AreaAlertManager areaAlertManager;
	private FreeTextMessageList dataStore;
	ArrayList<String> nameList;
	private SegmentList routeState;
	public boolean connected2;
	private AppSettings settings;
	public ArrayList<byte[]> audioChunks;
	private NetworkClient networkClient;
	private boolean isMapReady;
	private long lastSendTime;
	private boolean paused;
	private int messageCount;
	private ReportStore bookmarkStore;
	private AudioTrack audioTrack;
	private MapSettings mapSettings;
	private TextView infoText;
	private OpenStreetMapView mapView;
	private g0.n notificationsHelper;
	private boolean active;
	private RotateView rotateView;
	private WebView aboutWebView;
	private WebView overlayWebView;
	private LocationInit deviceInfo;
	private MyHorizontalLayout horizontalLayout;
	private WebView profileWebView;
	private MessagingCore messagingCore;
	public TrackSession appState;
	private WebView webView;
	private final Object lock = new Object();
	private final CallStateMachine callQueue = new CallStateMachine();
	private String channel = "";
	public String currentServer = null;
	public String channelName2 = null;
	private String lastRequest = null;
	public boolean blocked = false;
	private String lastAddress = null;
	private ConfigStore configStore = new ConfigStore();
	private AudioEncoder audioEncoder;
	public boolean callInProgress;
	private int bufferIndex;
	private int currentLevel;
	public Hashtable<String, Drawable> drawableCache;
	public Set<String> allowedNames;
	public Set<String> blockedUsers;
	private AudioRecord audioRecord;
	public int bytesPerSample;
	public int frameCount2;
	private int baseLevel;
	byte[] audioBuffer;
	public boolean muted;
	SimpleDateFormat dateFormat;
	String channelName;
	private long lastAlertTime;
	private long lastAlertTime2;
	boolean debugEnabled;
	private boolean hasForegroundService;
	boolean scanning;
	private boolean alarmPlaying;
	long heartbeatTime;
	boolean isCallInProgress;

	/**
	 * The raw font table is always loaded first, and every entry is registered as a marker
	 * drawable. The catalog is then chosen from the first source that applies. An external font
	 * directory comes first, then the bundled default asset, then the commercial_level raw
	 * resource, then the agis_cat raw resource. Any uncaught failure aborts the rest and is only
	 * printed.
	 */
	public void loadFonts() {
		try {
			SymbolCatalog.useFontFiles = false;
			if (SymbolCatalog.drawableCache != null)
				SymbolCatalog.drawableCache.clear();
			InputStream st = getResources().openRawResource(
					com.lornevex.android.apps.lifering.groupdistress.R.raw.agis_font);
			try {
				SymbolIcons.table = SymbolTable.load(st);
				final int count = SymbolIcons.table.getEntries().size();
				for (int i = 0; i < count; i++) {
					final SymbolTable.SymbolEntry e = (SymbolTable.SymbolEntry) SymbolIcons.table.getEntries()
							.get(i);
					setMarkerDrawable(e.code, e.text);
				}
			} finally {
				st.close();
			}

			InputStream cat = null;
			try {
				final File externalDir = new File(AppConstants.appDir + "/font");
				if (externalDir.exists() && externalDir.isDirectory()) {
					final File trackLevelDef = new File(externalDir, "track_level.def");
					final File commercialLevelDef = new File(
							externalDir, "commercial_level.def");
					final File catDef = new File(externalDir, "agis_cat.def");
					SymbolCatalog.useFontFiles = true;
					// Inside the font directory, track_level.def wins over commercial_level.def,
					// and agis_cat.def is used only when neither level file exists. useFontFiles
					// is set to true whenever the directory exists, even if none of the three
					// files is present.
					if (catDef.exists() && !trackLevelDef.exists() && !commercialLevelDef.exists())
						SymbolIcons.catalog = SymbolCatalog.parseCategoryStream(new FileInputStream(catDef.getPath()));
					else if (trackLevelDef.exists()) {
						try {
							SymbolIcons.catalog = SymbolCatalog
									.parseSymbolStream(new FileInputStream(trackLevelDef.getPath()), true);
						} catch (final Exception ex) {
							// Only a track_level parse failure is shown to the user. Other parse
							// failures reach the outer catch.
							Toast.makeText(LifeRingApplication.this, ex.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					} else if (commercialLevelDef.exists())
						SymbolIcons.catalog = SymbolCatalog
								.parseSymbolStream(new FileInputStream(commercialLevelDef.getPath()), false);
				} else {
					final boolean hasDefaultAsset = SymbolCatalog.hasDefaultAsset();
					if (hasDefaultAsset) {
						setUseGeneratedSymbols(true);
						// Symbol standard 0 loads the 2525 JSON and 1 loads NTDS. Any other value
						// loads neither.
						if (deviceInfo.getSymbolStandard() == 0) {
							SymbolCatalog.load2525Json();
						}
						if (deviceInfo.getSymbolStandard() == 1) {
							SymbolCatalog.loadDefaultNtds();
						}
						final File genDir = new File(AppConstants.appDir + "/symbol_gen");
						if (!genDir.exists())
							genDir.mkdirs();

					} else {
						// getIdentifier returns 0 when no resource of that name exists, so a
						// positive id means the resource is bundled.
						final int commercialLevel = getResources().getIdentifier(
								"commercial_level", "raw", getPackageName());
						final boolean hasCommercialLevel = commercialLevel > 0;
						if (hasCommercialLevel) {
							if (commercialLevel > 0) {
								cat = getResources().openRawResource(commercialLevel);
								if (cat != null) {
									SymbolIcons.catalog = SymbolCatalog
											.parseSymbolStream(cat, false);
									// Each asset catalog is loaded on its own, and a failure in
									// one is ignored without stopping the rest.
									for (final Integer i : getAssetCatalogs().keySet()) {
										try {
											SymbolCatalog.loadAssetCatalog(i,
													(String) getAssetCatalogs().get(i));
										} catch (final Exception ex) {
										}
									}
								}
							}
						} else {
							final int catId = getResources().getIdentifier(
									"agis_cat", "raw", getPackageName());
							if (catId > 0) {
								cat = getResources().openRawResource(catId);
								if (cat != null)
									SymbolIcons.catalog = SymbolCatalog
											.parseCategoryStream(cat);
							}
						}
					}
				}
			} finally {
				if (cat != null) {
					cat.close();
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			ex.getMessage();
		}
	}

	public void clearCaches() {

		// All three clears share one try block. A failure in any of them, including a null cache,
		// skips the clears after it.
		try {
			SymbolCatalog.drawableCache.clear();
			drawableCache.clear();
			getSyncManager().getCache().clear();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void setZoomLevel(int zoom) {
		bufferIndex = zoom;
	}

	public void loadWebPage(String url) {
		try {
			getBrowserView().loadUrl(url);
			reloadLoginView();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void setFullscreen(boolean enabled) {
		debugEnabled = enabled;

	}

	public AppConstants.EncodingMode getStorageDir() {
		return contextMenu;
	}

	public String getPendingUrl() {
		return lastAddress;
	}

	public String getSelectedCallSign() {
		return lastRequest;
	}

	public TextView getInfoText() {
		return infoText;
	}

	public void restartCallSession() {
		getRadioController().setRestartPending(true);
		restartRadio();
	}
	public void releaseMapResources() {

		try {

			if (getConfig() == null)
				return;
			// Cleanup applies only to map type 0. Each renderer step has its own try block, so a
			// failure in stop, clearLayers or release does not skip the later steps. The outer
			// catch of Throwable also absorbs errors.
			if (getConfig().getMapType() == 0) {

				if (getOpenLayerRenderer() != null) {

					final OpenLayerRenderer iRenderer = getOpenLayerRenderer();

					try {
						iRenderer.stop();
					} catch (final Exception e2) {
						e2.printStackTrace();
					}

					try {
						iRenderer.clearLayers();
					} catch (final Exception e1) {
						e1.printStackTrace();
					}

					try {
						iRenderer.release();
					} catch (final Exception e1) {
						e1.printStackTrace();
					}

					try {
						iRenderer.hookItem(null);
					} catch (final Exception e) {
						e.printStackTrace();
					}


				}

			}

		} catch(final Exception ex) {
			ex.printStackTrace();
		} catch(final Throwable t) {
			t.printStackTrace();
		}
	}
	public void sendHandlerMessage(int arg) {
		// arg1 is always -1 from this method, and the caller's value travels in arg2.
		final Message m = uiHandler.obtainMessage();
		m.arg1 = -1;
		m.arg2 = arg;
		uiHandler.sendMessage(m);
	}

	public void broadcastLocationFromAddress(final String locationName) {

		// Geocoder lookups block, so the lookup runs on a new thread and the caller returns at
		// once. Only the first match is used. An empty result throws on get(0), which is logged,
		// and nothing is broadcast.
		Runnable r = new Runnable() {
			@Override
			public void run() {

				try {
					Geocoder coder = new Geocoder(LifeRingApplication.this);
					List<Address> addresses = coder.getFromLocationName(locationName, 1);
					Address location = addresses.get(0);
					GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
					Intent intent = new Intent("com.lornevex.android.private.ACTION_BUTTON_PRESS");
					intent.putExtra("proc", "PATIENT_PROC");
					intent.putExtra("lat", point.getLatitudeDouble());
					intent.putExtra("lon", point.getLongitudeDouble());
					// The address extra is added only for a non-empty name. The coordinates are
					// always included.
					if (locationName != null && locationName.length() > 0)
						intent.putExtra("addr", locationName);
					sendBroadcast(intent);
				} catch (Exception e) {
					Log.w("LR_APP", "Failed to decode Location from name: " + locationName, e);
				}

			}
		};

		Thread t = new Thread(r);
		t.start();

	}

	public void setLocked(boolean locked) {
		alarmPlaying = locked;
	}

	public ChatManager getPositionSource() {
		return contactList;
	}

	public FreeTextMessageList getDataStore() {
		return dataStore;
	}

	public AudioRecord getAudioRecord() {
		return audioRecord;
	}

	public boolean hasPendingAlert() {

		// Pending means a non-null, non-empty alert id and an alert level above 0. A null config
		// throws here.
		boolean hasPending = getConfig().getAlertId() != null && getConfig().getAlertId().length() > 0
				&& getConfig().getAlertLevel() > 0;
		return hasPending;
	}

	/**
	 * Acts only when an alert is pending, the retry count is 0 and the track send mode is 2. It
	 * sends 'X', clears the alert state and resets the last message time to 0. It then blocks the
	 * calling thread for one second before the DISTRESS_RESOLVED broadcast, which is sent for
	 * DISTRESS flavor LITE clients only. An interrupt during the sleep is swallowed.
	 */
	public void resolveDistress() {
		if (hasPendingAlert()) {
			if (getRetryCount() == 0 && getTrackSendMode() == 2) {

					getMessageProcessor().sendMessage('X');
					setAlertState(0);
					getMessageProcessor().setLastMessageTime(0L);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					if (getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS) {
						if (getConfig().getClientType() == AppConstants.ClientType.LITE)
							sendBroadcast(new Intent("DISTRESS_RESOLVED"));

					}
				}

		}



	}

	/**
	 * Reads the volatile field once into a local, so the null check and the return see the same
	 * value even if another thread replaces it. Only when no session is stored does it fall back
	 * to the call manager. That manager is read under the lock, but getCall() runs after the lock
	 * is released, so the lock is never held during a session call.
	 */
	public VoiceCallState getActiveSession() {
		VoiceCallState current = activeSession;
		if (current != null) {
			return current;
		}
		final VoiceCallSession manager;
		synchronized (lock) {
			manager = callManager;
		}

		return manager == null ? null : manager.getCall();
	}

	public void vibrate(int millis) {
		final Vibrator current = vibrator;
		if (current != null)
			current.vibrate(millis);

	}

	public void forwardCallEvent(String channel) {
		final VoiceCallNotifier listener = callListener2;
		if (listener != null)
			listener.answerCall(channel);
	}

	public void setSilenced(boolean silenced) {
		isCallInProgress = silenced;
	}

	public AppSettings getSettings() {
		return settings;
	}

	public long getLastUpdateTime2() {
		return lastTimestamp;
	}

	public ReportStore getNetworkHelper() {
		return bookmarkStore;
	}

	public void configureAudioRoute() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// With a wired headset, audio uses communication mode with the speaker off. Otherwise the
		// speakerphone is on and the music stream is raised to its maximum, with flags 0 so no
		// volume UI is shown. The microphone is unmuted in both cases.
		if (audioManager.isWiredHeadsetOn()) {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(false);
		} else {
			audioManager.setSpeakerphoneOn(true);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		}
		audioManager.setMicrophoneMute(false);


	}

	public void startVoiceSession() {

		setMicEnabled(false);

		random = new Random();

		if (random == null)
			randomSeed = 65536L;
		else
			randomSeed = random.nextInt(65536);

		isMapReady = false;

		connected2 = false;
		com.lornevex.android.apps.lifering.util.TransmitTimer.setLastSendTime(0L);

		getConfig().setMumbleTransmitting(true);
		applyRasterSources(mapView);

		getConfig().clearCallState();
		configureAudioRoute();

		// The P25 service is started only when absent or stopped. It starts on its own thread
		// after a 3 second delay, and any failure there is swallowed.
		if (getP25Service() == null || !getP25Service().isRunning()) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
						startP25Service();
					} catch (Exception e) {

					}

				}
			};
			thread.start();

		}

	}

	public VoiceCallState getCurrentSession2() {

		return activeSession;
	}

	public void notifyCallEvent(String channel) {
		final VoiceCallNotifier listener = callListener2;
		if (listener != null)
			listener.answerCall(channel);
	}

	public void onAudioStateChanged(boolean muted) {

	}

	public ClientModel getMediaModel() {
		return AgisMediaClientLibrary.getInstance().getModel();
	}

	public long getLastAlertTime() {
		return lastAlertTime;
	}

	public SegmentList getStatusMessages() {
		return routeState;
	}

	public void stopVoiceService() {

		// Locked is set first. Disconnect and stop are wrapped separately, so stop still runs if
		// disconnect throws.
		setLocked(true);
		LongRunningService.requestClose();
		try {

			getRadioLink().disconnect();
		} catch (Exception ex) {
		}

		try {

			getRadioLink().stop();

		} catch (Exception ex) {
		}
		applyMode(getSyncMode());
		setNavState(0);

	}

	void runPeriodicTasks() {

		// Sync mode 4 skips the location update. Otherwise the navbar broadcast is sent once more
		// when a location is obtained.
		if (getSyncMode() != 4) {

			boolean gotLoc = updateLocation();

			if (gotLoc) {

				sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_NAVBAR"));

			}

		}

		// Checked on every tick, so a missing or stopped file transfer service is restarted on the
		// next tick.
		if (FileTransferService.getInstance() == null
				|| !FileTransferService.getInstance().isRunning()) {

			startFileTransferService();

		}

		updateStatus();

		sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_NAVBAR"));
		getScheduler().tick();

		if(!getMapSettings().isSuspended() && AppPreferences.getInstance().isTrackingEnabled()) {

			if (hasPendingAlert() && getRetryCount() == 0 && getTrackSendMode() == 2) {


				try {

					final int mode = getSyncMode();

					// Mode 2 only flags a queue check, and mode 3 sends nothing. Every other mode
					// sends an 'F' message unless the track mode is "NONE". A null track mode
					// throws, and the catch below logs it.
					if (mode == 2) {
						com.lornevex.android.apps.lifering.util.BriarTekComm.setQueueCheckPending(true);
					} else if (mode != 3 && !getConfig().getTrackMode().equalsIgnoreCase("NONE")) {

						if (getConfig().getTrackMode().equalsIgnoreCase("IMMEDIATE")) {
							getMessageProcessor().sendMessage('F', null);
						} else if (getConfig().getTrackMode().equalsIgnoreCase("ITERATIVE")) {
							getMessageProcessor().sendMessage('F', null);
						} else if (getConfig().getTrackMode().equalsIgnoreCase("PERIODIC")) {

							final ArrayList<AppPreferences.QueuedMessage> alerts = audioCodec.getQueuedMessages();
							final ArrayList<String> pendingCancels = audioCodec.getPendingCancels();
							final ArrayList<AppPreferences.QueuedRequest> enableRequests = audioCodec.getQueuedRequests();
							final ArrayList<AppPreferences.QueuedAlert> newAlerts = audioCodec.getQueuedAlerts();

							// The four queues are fetched on the calling thread before this thread
							// starts. The thread then sends in a fixed order: track message,
							// status, area check, the "*" key, queued messages, cancels, queued
							// requests, then alert resends. Consecutive sends are spaced about 200
							// ms apart. Each item is removed through its iterator only after its
							// send returns. An exception ends the whole thread silently, and items
							// not yet reached stay in their lists.
							Thread thread = new Thread() {
								@Override
								public void run() {
									try {
										getMessageProcessor().sendMessage('F', null);
										sendStatusUpdate();
										if (getAreaAlertManager() != null && getConfig().getAlertRadius() > 0) {
											getAreaAlertManager().check(new GeoPoint(AppPreferences.getInstance().getLatitude(),
													AppPreferences.getInstance().getLongitude()), getConfig().getAlertRadius());

										}
										try {
											Thread.sleep(200);
										} catch (Exception ex) {
										}
										getRadioController().sendKey(new UpperKey("*"));
										try {
											Thread.sleep(200);
										} catch (Exception ex) {
										}

										if (alerts != null && !alerts.isEmpty()) {

											Iterator<AppPreferences.QueuedMessage> it = alerts.iterator();
											while (it != null && it.hasNext()) {
												AppPreferences.QueuedMessage req = it.next();
												if (req != null) {
													getMessageProcessor().sendMessage(req.getType(), null, req.getBody(), false);
													it.remove();
													try {
														Thread.sleep(200);
													} catch (Exception ex) {
													}
												}
											}

										}

										if (pendingCancels != null && !pendingCancels.isEmpty()) {
											Iterator<String> it = pendingCancels.iterator();
											while (it != null && it.hasNext()) {
												String req = it.next();
												if (req != null) {
													getMessageProcessor().cancel(req);
													it.remove();
													try {
														Thread.sleep(200);
													} catch (Exception ex) {
													}
												}
											}

										}

										if (enableRequests != null && !enableRequests.isEmpty()) {

											Iterator<AppPreferences.QueuedRequest> it = enableRequests.iterator();
											while (it != null && it.hasNext()) {
												AppPreferences.QueuedRequest req = it.next();
												if (req != null) {
													getMessageProcessor().sendMessage(req.getType(), req.getRecipient(),
															req.getPayload(), req.getPriority(), req.getOptions());
													it.remove();
													try {
														Thread.sleep(200);
													} catch (Exception ex) {
													}
												}
											}

										}

										if (newAlerts != null && !newAlerts.isEmpty()) {
											Iterator<AppPreferences.QueuedAlert> it = newAlerts.iterator();
											while (it != null && it.hasNext()) {
												AppPreferences.QueuedAlert req = it.next();
												if (req != null) {
													// Each alert's attempt count is raised after its
													// resend and before it is removed from the list.
													audioCodec.resend(req.getMessage(), null, true, true);
													req.setAttempts(req.getAttempts() + 1);
													it.remove();
													try {
														Thread.sleep(200);
													} catch (Exception ex) {
													}
												}
											}

										}

									} catch (Exception e2) {

									}

								}
							};
							thread.start();
						} else {
							getMessageProcessor().sendMessage('F', null);
						}
					}


				} catch (Exception ex) {

					com.lornevex.android.apps.lifering.util.Logger2.error(logTag, "exception " + ex.toString());
					ex.printStackTrace();

				}

			} else if (shouldStartForegroundService()) {

				try {

					// From API 26 a background start must use startForegroundService. Older
					// releases use startService.
					if (Build.VERSION.SDK_INT >= 26) {
						startForegroundService(new Intent(getCurrentActivity(),
								LongRunningService.class).setAction(
								"STARTFOREGROUND_ACTION"));
					} else
						startService(new Intent(getCurrentActivity(),
								LongRunningService.class).setAction(
								"STARTFOREGROUND_ACTION"));

					AppPreferences.getInstance().getServiceRegistry().register(getDeviceId());

				} catch (Exception e2) {

				}

			} else if (getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS
					&& getConfig().getClientType() == AppConstants.ClientType.LITE) {

				clearState();

			}

		}

		if (!started) {
			sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_INIT_COMPASS"));

		}


		if (LongRunningService.isConnected()) {

			com.lornevex.android.apps.lifering.util.TransmitTimer.flush();

		}
		if (getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS) {

			if (getConfig().getClientType() == AppConstants.ClientType.LITE) {

				if (!AppPreferences.getInstance().getUserState().getProfile().isDistressAcknowledged()) {


					showDistressNotice();

				}
			}

		}

		// With a foreground service and an open media model, the media client is synced. Without a
		// foreground service, a non-empty pending id starts a sync task on the serial executor, so
		// these tasks run one after another.
		if (!getConfig().isOfflineMode() && hasForegroundService && getMediaModel() != null && getMediaModel().isOpen()) {

			syncMediaClient();

		} else if (!getConfig().isOfflineMode() && !hasForegroundService && getSyncManager().getPendingId() != null
				&& getSyncManager().getPendingId().length() > 0) {

			new BroadcastSyncTask().executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR);
		}


	}


	/**
	 * Bridges the voice call session to the currently bound Mumble service.
	 */
	private final class MumbleServiceBridge implements VoiceCallSession.MediaEngine {
		private final Object lock = new Object();
		private AgisMumbleService service;

			@Override
			public String getSessionId() {
				AgisMumbleService svc = currentService();
				return svc == null ? "" : svc.getSessionId();
			}

			/**
			 * Swaps the bound service under the lock, comparing by identity. Rebinding the same
			 * instance returns early, so a live service is never silenced by mistake. The replaced
			 * service is told to stop talking after the lock is released, so that call cannot run
			 * while other threads wait on the lock.
			 */
			void bindService2(AgisMumbleService service) {
			AgisMumbleService previous;
			synchronized (lock) {
				if (this.service == service) {
					return; // Same service, nothing to do
				}
				previous = this.service;
				this.service = service;
			}
			// Silence the replaced service.
			if (previous != null) {
				previous.setTalking(false);
			}
		}

			@Override
			public void updateMembers(List<VoiceCallState.Participant> members) {
				AgisMumbleService svc = currentService();
				if (svc != null) {
					svc.updateMembers(members);
				}
			}

			@Override
			public void setTalking(boolean speaking) {
				AgisMumbleService svc = currentService();
				if (svc != null) {
					svc.setTalking(speaking);
				}
			}

			@Override
			public int getGeneration() {
				AgisMumbleService svc = currentService();
				return svc == null ? 0 : svc.getGeneration();
			}

			@Override
			public VoiceCallSession.MediaResult moveUsers(List<VoiceCallState.Participant> participants) {
				// With no bound service, move, mute and deafen all return DEFERRED rather than
				// failing. getSessionId returns "", getGeneration returns 0, isReady returns
				// false, and member and talking updates are dropped.
				AgisMumbleService svc = currentService();
				return svc == null ? VoiceCallSession.MediaResult.DEFERRED : svc.moveUsers(participants);
			}

			@Override
			public VoiceCallSession.MediaResult applyMute(boolean muted) {
				AgisMumbleService svc = currentService();
				return svc == null ? VoiceCallSession.MediaResult.DEFERRED : svc.applyMute(muted);
			}

			@Override
			public VoiceCallSession.MediaResult applyDeafen(boolean deafened) {
				AgisMumbleService svc = currentService();
				return svc == null ? VoiceCallSession.MediaResult.DEFERRED : svc.applyDeafen(deafened);
			}

			@Override
			public boolean isReady() {
				AgisMumbleService svc = currentService();
				return svc != null && svc.isReady();
			}

			/**
			 * Every delegate reads the service once through here and then works on that local. The
			 * service can be swapped between two calls, but never in the middle of one.
			 */
			private AgisMumbleService currentService() {
				synchronized (lock) {
					return service;
				}
			}



	}
}
