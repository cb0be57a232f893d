package com.lornevex.android.apps.lifering;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.ServerStore;
import com.lornevex.android.apps.lifering.openLayer.NativeSessionState;
import com.lornevex.android.apps.lifering.openLayer.OpenLayerRenderer;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.MapTileRequest;
import com.lornevex.android.apps.lifering.util.ReportStore;
import com.lornevex.android.apps.lifering.voicecall.CallCuePlayer;
import com.lornevex.android.apps.lifering.voicecall.CallMessage;
import com.lornevex.android.apps.lifering.voicecall.CallStateMachine;
import com.lornevex.android.apps.lifering.voicecall.EndpointIdStore;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallAction;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallActivity;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallDeck;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallNotifier;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore;
import com.lornevex.android.apps.lifering.voicecall.history.FileHistoryStore;
import com.lornevex.android.widget.CommandTable;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.mimerio.jumble.JumbleService;
import com.mimerio.jumble.model.Server;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import org.velrolor.osm.util.BoundingBoxE6;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;
import app.messages.AlertBook;
import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.LocationInit;
import app.messages.StatusReporter;
import app.messages.TrackFile;
import app.messages.TrackRecordList;
import app.messages.UpperKey;
import app.fields.MapRequestManager;
import app.fields.MessageProcessor;
import app.monitor.Monitor;
import app.protocol.message.Packet;
import app.satellite.SatelliteClient;
import app.transfer.Transfer;

public class LifeRingApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, b,
		g, a, f {
	private static LifeRingApplication instance;
	private MessageProcessor connectionManager;
	private WebView mapWebView;
	private MapRequestManager mapRequestManager;
	private WebView helpWebView;
	private ArrayList<MapTileRequest> downloadQueue;
	SurfaceHolder surfaceHolder;
	private CallHistoryStore callHistory;
	private VoiceCallNotifier callListener2;
	private CallCuePlayer callController;
	public int pttIndex;
	private VoiceCallActivity voiceCallActivity;
	private VoiceCallDeck activeCall;
	private volatile VoiceCallState activeSession;
	private int lastSignal;
	private int counter;
	public SatelliteClient mapController;
	private long sequenceNumber;
	private AppPreferences audioCodec;
	public CircleButton callButton;
	private AlertBook channelConfig;
	private TrackRecordList channelInfo;
	private StatusReporter audioPlayer;
	private String logTag;
	Toolbar toolbar;
	public TextView audioLevelText;
	private boolean signalled;
	ArrayList<String> pendingFiles;
	public AgisMumbleService mumbleService;
	private File storageDir;
	public ServerStore mumbleClient;
	public ArrayList<byte[]> audioChunks;
	private ReportStore bookmarkStore;
	private AudioTrack audioTrack;
	LinkedBlockingQueue<Packet> messageQueue;
	private WebView aboutWebView;
	private WebView overlayWebView;
	private LocationInit deviceInfo;
	public AppState appState;
	private WebView webView;
	private final String className = LifeRingApplication.class.getSimpleName();
	private final Object lock = new Object();
	private final CallStateMachine callQueue = new CallStateMachine();
	private String currentCallHash = "";
	private String channel = "";
	private boolean foregroundExpanded = true;
	public String currentAddress = null;
	private String serverLabel = null;
	public String currentToken = null;
	public String currentDeviceId = null;
	private Monitor monitor;
	public boolean muted;
	private final NativeSessionState locationLayer;
	private int baseLevel;
	private int retryCount2;
	byte[] audioBuffer;
	public boolean callActive;
	MessageListAdapter audioClient;
	SimpleDateFormat dateFormat;
	public int displayMode2;
	private String lastStatus;
	private long lastAlertTime;
	private long lastSendTime;
	long eventTime;

	/**
	 * Builds a session whose sending, storage, clock, id and name lookups all go through this
	 * application. Each store callback reads callListener2 into a local once, so the null check
	 * and the call always see the same listener.
	 */
	private VoiceCallSession createCallSession(String endpointId, MumbleServiceBridge bridge, CallHistoryStore store) {
		EndpointIdStore endpointIdStore = new EndpointIdStore(this);
		VoiceCallSession session = new VoiceCallSession(
				endpointId, endpointIdStore.getOrCreateId(endpointId),
				new VoiceCallSession.EventSender() {
					@Override
					public boolean send(CallMessage message, String target) {
						// With no message processor the send reports false instead of throwing.
						MessageProcessor cm = connectionManager;
						return cm != null && cm.sendVoiceCall(message, target);
					}
				},
				bridge,
				new VoiceCallSession.CallStore() {
					@Override
					public void saveCallRecord(VoiceCallState state) {
						VoiceCallNotifier listener = callListener2;
						if (listener != null) {
							// The listener may hand back a replacement state, and that replacement
							// is what gets published.
							state = listener.updateCall(state);
						}
						publishCall(state);
					}

					@Override
					public void saveEvent(String endpointId, String outcome) {
						VoiceCallNotifier listener = callListener2;
						if (listener != null) {
							listener.endCall(endpointId, mapCallStatus(outcome));
						}
					}

					@Override
					public void saveCallSnapshot(VoiceCallState state) {
						VoiceCallNotifier listener = callListener2;
						if (listener != null) {
							listener.refreshCall(state);
						}
					}

					@Override
					public void clear() {
						VoiceCallNotifier listener = callListener2;
						if (listener != null) {
							listener.endCurrentCall("teardown");
						}
						publishCall(null);
					}
				},
				new VoiceCallSession.Clock() {
					@Override
					public long nowMillis() {
						// Whole seconds, not milliseconds: 1,700,000,000,999 ms becomes
						// 1,700,000,000.
						return System.currentTimeMillis() / 1000L;
					}
				},
				new VoiceCallSession.SessionIdSource() {
					@Override
					public String nextId() {
						return EndpointIdStore.randomToken();
					}
				},
				new VoiceCallSession.AddressResolver() {
					@Override
					public String resolveAddress(String sidecarAddress) {
						return findUserName(sidecarAddress);
					}

					@Override
					public String lookupDisplayName(String address) {
						// Returns null for a null or blank address, missing preferences, a track
						// with no route, or a label that is blank or only repeats the address in
						// any letter case, so the caller keeps its own fallback.
						String code = address == null ? "" : address.trim();
						if (code.length() == 0 || audioCodec == null) {
							return null;
						}
						TrackFile row = audioCodec.findTrack(new UpperKey(code));
						if (row == null || row.getRoute() == null) {
							return null;
						}
						String ev = getTrackLabel(row);
						if (ev == null) {
							return null;
						}
						ev = ev.trim();
						if (ev.length() == 0 || ev.equalsIgnoreCase(code)) {
							return null;
						}
						return ev;
					}
				},
				store);
		// Every session built here asks validateInput("ptt") before acting.
		session.setGate(() -> validateInput("ptt"));
		return session;
	}

	/**
	 * One history store is kept per wire id. A repeat call with the same id reuses it even if type
	 * differs, and a new id replaces it. The lock stops two threads from building two stores.
	 */
	private CallHistoryStore getCallHistory(String type, String wireId) {
		synchronized (this.lock) {
			if (this.callHistory != null && this.channel.equals(wireId)) {
				return this.callHistory;
			}
			this.callHistory = new CallHistoryStore(wireId, type,
					new FileHistoryStore(new File(this.getNoBackupFilesDir(), "voice-call-history")), new CallHistoryStore.Clock() {
				@Override
				public long currentTime() {
					return System.currentTimeMillis() / 1000L;
				}
			},
			new CallHistoryStore.LocalNumberSource() {
				@Override
				public String getLocalNumber() {
					return EndpointIdStore.randomToken();
				}
			}
			);
			this.channel = wireId;
			return this.callHistory;
		}
	}

	// Records the new call state and hands a snapshot to every attached listener.
	private void publishCall(final VoiceCallState state) {
		final VoiceCallActivity activity;
		final VoiceCallDeck deck;
		final boolean expanded;
		final int deckHeight;
		final long sequence;
		// Every value used below is read under the lock and paired with its own sequence number.
		// The callbacks then run outside the lock, and the renderer can still order the snapshots.
		synchronized (lock) {
			if (state != null) {
				state.getCallId();
			}
			// A null state is registered as "ended".
			CallStateMachine.ExpandResult foreground = callQueue.registerEndpoint(
					state == null ? null : state.getCallId(),
					state == null ? "ended" : state.getState(),
					SystemClock.elapsedRealtime());
			foregroundExpanded = foreground.expanded;
			// The deck height is recorded only for a live call that is expanded; otherwise the
			// previous value stays.
			if (state != null && foreground.expanded) {
				lastSignal = counter;
			}

			activeSession = state;
			activity = voiceCallActivity;
			deck = activeCall;
			expanded = foregroundExpanded;
			deckHeight = lastSignal;
			sequence = ++sequenceNumber;
		}
		AgisMumbleService service = mumbleService;
		if (service != null) {
			service.updateCallState(state);
		}
		Log.i(logTag, "VC_TRACE side=android phase=snapshot_publish callId="
				+ (state == null ? "" : state.getCallId())
				+ " state=" + (state == null ? "none" : state.getState())
				+ " direction=" + (state == null ? "none" : state.getDirection())
				+ " foregroundExpanded=" + expanded
				+ " foregroundDeckHeight=" + deckHeight
				+ " activityAttached=" + (activity != null)
				+ " deckAttached=" + (deck != null));
		CallCuePlayer cuePlayer = callController;
		if (cuePlayer != null) {
			cuePlayer.onCallStateChanged(state);
		}
		if (activity != null) {
			// The activity and the deck are only touched on the main thread, and both are posted
			// the same state object.
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					activity.onCallUpdated(state);
				}
			});
		}
		if (deck != null) {
			new Handler(getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deck.bindCall(state);
				}
			});
		}
		sendVoiceSnapshot(state, expanded, deckHeight, sequence);
		// A busy call stays visible for 3 seconds and is then cleared.
		if (state != null && "busy".equals(state.getState())) {
			clearBusyCallAfterDelay(state.getCallId());
		}
	}

	private void sendVoiceSnapshot(VoiceCallState state, boolean expanded, int deckHeight, long sequence) {
		OpenLayerRenderer renderer = getRenderer();
		if (renderer != null) {
			renderer.sendVoiceCallSnapshot(state, expanded, deckHeight, sequence);
		}
	}

	/**
	 * True only for the Mumble backend with the service flag set. With positioned set, or no
	 * Jumble service yet, it starts at once. Otherwise it starts only if the service is not
	 * connected, connecting or reconnecting, so a live link is never started twice.
	 */
	static boolean canStartMumble(AppConstants.VoiceBackend backend, boolean service, JumbleService malformed, boolean positioned) {
		if (backend != AppConstants.VoiceBackend.MUMBLE || !service) {
			return false;
		}
		if (positioned || malformed == null) {
			return true;
		}
		JumbleService.ConnectionState state = malformed.getConnectionState();
		return state != JumbleService.ConnectionState.CONNECTED
				&& state != JumbleService.ConnectionState.CONNECTING
				&& !malformed.isReconnecting();
	}

	private void storeKeyValue(final UpperKey key, final String value) {
		AppPreferences preferences = this.getPreferences();
		preferences.putValue(key, value);
	}

	/**
	 * The six in-call toggles: mute, receive mute and speaker, each on and off.
	 */
	private static boolean isToggleAction(VoiceCallAction.Type type) {
		return type == VoiceCallAction.Type.MUTE
				|| type == VoiceCallAction.Type.UNMUTE
				|| type == VoiceCallAction.Type.MUTE_PTT_RECEIVE
				|| type == VoiceCallAction.Type.UNMUTE_PTT_RECEIVE
				|| type == VoiceCallAction.Type.SPEAKER_ON
				|| type == VoiceCallAction.Type.SPEAKER_OFF;
	}

	private void clearBusyCallAfterDelay(final String callId) {
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				boolean clear;
				// Clears only if the same call is still busy after the delay. A newer call, or any
				// state change in the meantime, is left alone.
				synchronized (lock) {
					clear = activeSession != null
							&& callId.equals(activeSession.getCallId())
							&& "busy".equals(activeSession.getState());
				}
				if (clear) {
					publishCall(null);
				}
			}
		}, 3000L);
	}

	/**
	 * Scale 1 walks whole rows, using margin as the row index. Any other scale splits a row into
	 * columns picked by rotation.
	 */
	private BoundingBoxE6 toTileBounds(MapTileRequest tileInProgress) {
        double ne_lat, ne_lon, sw_lat, sw_lon;

        if(tileInProgress.getScale()==1) {

            sw_lon = MapRequestManager.tileToLongitude(tileInProgress.getTopLeft().x, tileInProgress.getZoom());
            sw_lat = MapRequestManager.tileToLatitude(tileInProgress.getTopLeft().y+(int)(tileInProgress.getLonSpan()*(tileInProgress.getMargin()-1)),tileInProgress.getZoom());
            LatLng southwest = new LatLng(sw_lat, sw_lon);

            ne_lon = MapRequestManager.tileToLongitude(tileInProgress.getBottomRight().x, tileInProgress.getZoom());
            int height = (int)(tileInProgress.getLonSpan()*tileInProgress.getMargin());
            int temp = tileInProgress.getTopLeft().y+height;
            int bottom = tileInProgress.getBottomRight().y;

            // Clamp the height so the tile does not extend past the bottom edge.
            if(temp>bottom) {
                height = Math.abs(bottom-tileInProgress.getTopLeft().y);
            }
            ne_lat = MapRequestManager.tileToLatitude(tileInProgress.getTopLeft().y+height,tileInProgress.getZoom());
            LatLng northeast = new LatLng(ne_lat, ne_lon);

            LatLngBounds bounds =  new LatLngBounds(northeast, southwest);

            return new BoundingBoxE6(bounds.northeast.latitude,
                    bounds.northeast.longitude,
                    bounds.southwest.latitude,
                    bounds.southwest.longitude);
        }
        else {

            // Column width in tile units, rounded up: tile size 256 at scale 3 gives 86.
            int width = (int)(Math.ceil((double)tileInProgress.getTileSize()/(double)tileInProgress.getScale()));
            int tx = tileInProgress.getBottomRight().x;
            // Column number rotation spans x from bottomRight.x + width*(rotation-1) to
            // bottomRight.x + width*rotation.
            ne_lon = MapRequestManager.tileToLongitude(tx+(int)((double)width*(double)tileInProgress.getRotation()),tileInProgress.getZoom());
            ne_lat = MapRequestManager.tileToLatitude(tileInProgress.getTopLeft().y+(int)(tileInProgress.getMargin()),tileInProgress.getZoom());
            LatLng northeast = new LatLng(ne_lat, ne_lon);

            sw_lon = MapRequestManager.tileToLongitude(tileInProgress.getBottomRight().x+(int)((double)width*(double)(tileInProgress.getRotation()-1)),tileInProgress.getZoom());
            sw_lat = MapRequestManager.tileToLatitude(tileInProgress.getTopLeft().y+(int)(tileInProgress.getMargin()),tileInProgress.getZoom());
            LatLng southwest = new LatLng(sw_lat, sw_lon);

            LatLngBounds bounds = new LatLngBounds(southwest, northeast);

            return new BoundingBoxE6(bounds.northeast.latitude,
                    bounds.northeast.longitude,
                    bounds.southwest.latitude,
                    bounds.southwest.longitude);
        }
    }

    /**
     * Sets the visibility of the WebView's parent when that parent is the
     * ant_video_web_view_container.
     */
    private void setWebContainerVisibility(WebView wv2, int vState) {
    	if (wv2 == null) {
    		return;
    	}
    	// Layout lookup errors here are only logged and never passed on.
    	try {
    		if (wv2.getParent() instanceof View) {
    			View parent = (View) wv2.getParent();
    			if (parent.getId() == com.lornevex.android.apps.lifering.groupdistress.R.id.ant_video_web_view_container) {
    				parent.setVisibility(vState);
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Returns false only when isRunning() reports that the phone number or license was reused.
	 * Every other path, including a thrown exception, returns true.
	 */
	private boolean checkConnectionState() {

		if(isRunning()) {
			Logger2.warn(logTag, "Warning:  bumped from server because phone number or license was reused");
			return false;
		}

		try {
			// Modes 2 and 4 need both a connection attempt and a connected socket. Modes 1 and 5
			// need only the socket. Any other mode skips the check.
			switch(getSyncMode()) {
			case 2:

			case 4:
				if(LongRunningService.hasConnectionAttempt() && LongRunningService.isConnected2()) {
					// On retry 1 or 2, a 'J' position report is sent once the link is up.
					if (LongRunningService.isConnected2() && (getRetryCount() == 1 || getRetryCount() == 2)) {
						getMessageProcessor().sendPositionReport('J');
					}
					return true;
				}
				break;
			case 1:

			case 5:

				if(LongRunningService.isConnected2()) {
					if((getRetryCount() == 1 || getRetryCount() == 2) && !(getConfig().isDisabled() && !isDebugLogging())) {
						getMessageProcessor().sendPositionReport('J');
					}
					return true;
				}
				Logger2.warn(logTag, String.format("%s - Warning:  No connected socket, can not send messages %d", className, Integer.valueOf(getRetryCount())));
				break;
			default:
				return true;
			}
			// Reached only when the mode needed a socket and none was connected.
			clearState();
		} catch (Exception e){

		}
		return true;
	}

	private void toggleMapRefresh() {
		if(AppPreferences.mapRefreshRequested) {
			AppPreferences.mapRefreshToggle = !AppPreferences.mapRefreshToggle;
			this.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_REFRESH_MAP"));
		}
	}

	/**
	 * Updates the diagnostics display while it is shown.
	 */
	private void refreshDebugPanel() {
		if (CommandTable.firesOn && getInfoText().isShown())
		{
			getInfoText().setText(getInstance().getDiagnostics().format(true));
			setLogMode(AppConstants.LogMode.DEBUG);
		}
	}

	private void refreshStatusText() {
		if (CommandTable.currentPage==0 && getInfoText().isShown()) {
			int currentIndex = getInstance().getPreferences().getSelectedIndex();
			// Index -1 means nothing is selected, so the PTT index and the page are reset.
			if (currentIndex == -1) {
				pttIndex = 0;
				CommandTable.currentPage = -1;
			} else if (currentIndex >= 0) {
				TrackFile user = getInstance().getPreferences().getTrackAt(currentIndex);

				if (user != null) {
					String info = describeTrack(user);

					if (info != null && info.length() > 0) {
						getInfoText().setText(info);
					}
				}
			}
		}
	}

	private void refreshNavbarTimer() {
		this.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_TIMER_NAVBAR"));
		updateStatusDisplay();
		getInstance().getMovementTracker().flush();
	}

	private void broadcastSpiral() {
		ArrayList<MapTileRequest> queue = downloadQueue;
		if(queue != null && queue.size() > 0) {
			this.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_SPIRAL"));
		}
	}

	private void initMapController() {
		try {
			mapController = new SatelliteClient(this);
			mapController.setListener(new SatelliteClient.Listener() {
				@Override
				public void onMessage(String message, int messageCount) {
					try {
						sendBroadcast(buildCommandIntent(message));
					} catch (Exception ignore) {

					}
					// One message per connection: the client disconnects after broadcasting it,
					// even if building the intent failed.
					mapController.disconnect();
				}

				@Override
				public void onError(int errorCode, String message) {
					Logger2.info("LR_APP", "***** Error msg = " + message + " error number - " + errorCode);
				}
			});
		} catch (Exception ignore) {

		}
	}

	private String buildConnectionKey() {
		// Key in the form "host:port|serverName". A missing device info or server leaves that side
		// empty.
		return "" + (deviceInfo == null ? "" : deviceInfo.getHost() + ":" + deviceInfo.getPort())
				+ "|" + (AppPreferences.getCurrent() != null && AppPreferences.getCurrent().getServer() != null ?
				AppPreferences.getCurrent().getServer().getName() : "");
	}

	public static LifeRingApplication getInstance() {
		return instance;
	}

	/**
	 * After 3 seconds, if the pending queue is empty, sends the distress cancel report,
	 * resets the distress state and stops the distress timers.
	 */
	private void scheduleDistressClear() {
		// Handler() binds to the calling thread's looper, so this must be called on a looper
		// thread. If the pending queue is not empty after 3 seconds, nothing is cleared and no
		// retry is scheduled.
		new Handler().postDelayed(new Runnable() {
    		@Override
    		public void run() {
    	    	 if(DBLocal.isPendingQueueEmpty()) {
    	    		 getInstance().getMessageProcessor().sendPositionReport('X');
    	    		 setDistressState(0);
    	    		 getInstance().getMessageProcessor().setLastMessageTime(0L);
    	    		 sendBroadcast(new Intent("DISTRESS_STOP_TIMERS"));
    	    	 }
    		 }
		}, 3000L);
	}

	// Steps to the next tile: across the row when scaled, then down one row.
	private void advanceTile(MapTileRequest tileInProgress) {

        // With scale 3, rotation runs 0, 1, 2, 3. After 3 it returns to 0 and margin moves on to
        // the next row. Scale 1 always moves down one row.
        if(tileInProgress.getScale()!=1) {
            if(tileInProgress.getRotation()<tileInProgress.getScale()) {
                tileInProgress.setRotation(tileInProgress.getRotation()+1);
                return;
            }
            if(tileInProgress.getRotation()!=tileInProgress.getScale()) {
                return;
            }
            tileInProgress.setRotation(0);
        }
        tileInProgress.setMargin(tileInProgress.getMargin()+1);
    }

	/**
	 * A record whose text starts with "checksum;size" matching the transfer is stored, its media
	 * copied to cache, and it is dropped from the channel groups. The map's own lock is held while
	 * walking it.
	 */
	private void removeMatchingRecord(Transfer tileInProgress) {
		if (!getInstance().getChannelGroups().isEmpty()) {
			synchronized (getInstance().getChannelGroups()) {
				for (String dKey : getInstance().getChannelGroups().keySet()) {
					try {
						DBRecord record = (DBRecord) getInstance().getChannelGroups().get(dKey);
						if(record==null) continue;
						String[] tokens = record.getText().split(";");
						if (tokens == null || tokens.length <= 1) {
							continue;
						}
						if ((tokens[0].trim().equals(tileInProgress.getChecksum().trim())) &&
								(tokens[1].trim().equals("" + tileInProgress.getSize()))) {
							DBLocal.putRecord(record, true, true);
							getInstance().copyMediaToCache(record, dKey);
							getInstance().getChannelGroups().remove(dKey);
						}
					} catch (Exception ignore) {

					}
				}
			}
		}
	}

	/**
	 * Sets the north span. For tile sizes over 500 it is a column width. Otherwise it is the row
	 * height times the tile size, with the last row shortened so it stops at bottomRight.y.
	 */
	private void fitTileSpan(MapTileRequest tileInProgress) {
		double width = 0;
		if(tileInProgress.getTileSize()>500) {
			width = (int)(Math.ceil((double)tileInProgress.getTileSize()/(double)tileInProgress.getScale()));
		}
		else {
			if(tileInProgress.getTopLeft().y+(int)(tileInProgress.getMargin()*tileInProgress.getLonSpan())
					>tileInProgress.getBottomRight().y) {
				if(tileInProgress.getMargin()>0) {
					int adj = 0;
					double mw = Math.ceil(tileInProgress.getWest()/tileInProgress.getLonSpan());

					// Example: top 0, bottom 10, span 4, margin 3. Row 3 would end at 12 and row 2
					// ends at 8, so the span becomes 2 and north becomes 2 times the tile size.
					if(tileInProgress.getTopLeft().y+(int)((tileInProgress.getMargin()-1)*tileInProgress.getLonSpan())
							<tileInProgress.getBottomRight().y)
						adj=tileInProgress.getBottomRight().y-
								(tileInProgress.getTopLeft().y+(int)((tileInProgress.getMargin()-1)*tileInProgress.getLonSpan()));
					if(adj>0) {
						tileInProgress.setLonSpan(adj);
					}

					tileInProgress.setNorth(tileInProgress.getLonSpan()*tileInProgress.getTileSize());
					width = tileInProgress.getLonSpan()*tileInProgress.getTileSize();
				}
				else {
					// With margin 0 and an overflowing row, north is left unchanged.
					return;
				}
			}
			else
				width = tileInProgress.getLonSpan()*tileInProgress.getTileSize();
		}
		tileInProgress.setNorth(width);
	}

	private void displayRecord(DBRecord record) {
		if (record == null) {
			return;
		}
		try {
			if (getInstance().getConfig().getViewMode() == 0) {
				getInstance().getRenderer().showRecord(record);
			}
		} catch (Exception ignore) {

		}
	}

	/**
	 * Hides the overlay WebViews except {@code except}.
	 */
	private void hideAllExcept(WebView except) {
		hideOtherWebViews(webView, except);
		hideOtherWebViews(helpWebView, except);
		hideOtherWebViews(mapWebView, except);
	}

	private void hideOtherWebViews(WebView v, WebView except) {
		// Null views and the kept view are skipped. Only visible views are hidden, together with
		// their container.
		if (v == null || v == except) return;
		if (v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.GONE);
			setWebContainerVisibility(v, View.GONE);
		}
	}

	private void showWebView(WebView v) {
		// The page and its timers are resumed before focus is taken, so a paused view comes back
		// live when shown.
		v.setVisibility(View.VISIBLE);
		setWebContainerVisibility(v, View.VISIBLE);
		v.onResume();
		v.resumeTimers();
		v.requestFocus(View.FOCUS_DOWN);
		v.requestFocusFromTouch();
		v.requestLayout();
		v.invalidate();
	}

	private void displayTrack(TrackFile track) {
		if (track != null && getRenderer() != null) {
			getRenderer().showTrack(track);
		}
	}

	private View getWebViewContainer() {
		WebView view = this.overlayWebView;
		if (view != null && view.getParent() instanceof View) {
			return (View) this.overlayWebView.getParent();
		}
		// With no View parent this falls back to the overlay itself, which may be null.
		return this.overlayWebView;
	}

	private Server buildMumbleServer() {
		String host = currentAddress;
		// currentToken holds the port as text; parseInt throws on non-numeric text.
		if (currentToken == null) return null;
		int port = Integer.parseInt(currentToken);
		String privateCode = AppPreferences.getCurrent().getServer().getName();
		Server seed = new Server(-1L, "MumbleServer", host, port, privateCode, currentDeviceId);
		List<Server> saved = mumbleClient.getServers();
		// A saved server with the same host, port and username is reused, so its stored id is
		// kept. Otherwise the seed, with id -1, is added and returned.
		for (int i = 0, size = saved.size(); i < size; i++) {
			Server server = saved.get(i);
			if (!server.getHost().equals(seed.getHost())) continue;
			if (server.getPort() != seed.getPort()) continue;
			if (!server.getUsername().equals(seed.getUsername())) continue;
			return server;
		}
		mumbleClient.addServer(seed);
		return seed;
	}
}
