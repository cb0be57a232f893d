package com.lornevex.android.apps.lifering;
import android.app.Application;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;
import android.widget.Toast;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.mbtiles.MbTilesHelper;
import com.lornevex.android.apps.lifering.mumble.AgisMumbleService;
import com.lornevex.android.apps.lifering.mumble.CertificateStore;
import com.lornevex.android.apps.lifering.mumble.ConnectTask;
import com.lornevex.android.apps.lifering.mumble.LocalServerStore;
import com.lornevex.android.apps.lifering.mumble.MumbleSettings;
import com.lornevex.android.apps.lifering.mumble.ServerStore;
import com.lornevex.android.apps.lifering.openLayer.ServiceUrls;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.MapTileRequest;
import com.lornevex.android.apps.lifering.voicecall.CallCuePlayer;
import com.lornevex.android.apps.lifering.voicecall.ForegroundTracker;
import com.lornevex.android.apps.lifering.voicecall.VoiceCall;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallActivity;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallNotifier;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.history.CallHistoryStore;
import com.lornevex.android.widget.MenuGrid;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mimerio.jumble.JumbleService;
import com.mimerio.jumble.model.Server;
import com.mimerio.jumble.model.User;
import com.mimerio.jumble.util.JumbleObserver;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import org.velrolor.osm.util.GeoPoint;

import uk.vallaren.connect.e.a;
import uk.vallaren.connect.e.b;
import uk.vallaren.connect.e.f;
import uk.vallaren.connect.e.g;

import app.protocol.message.OutgoingMessage;
import app.fields.MessageProcessor;
import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.GroupBook;
import app.messages.GroupInfo;
import app.messages.LocationInit;
import app.messages.ProtocolSession;
import app.messages.ServerDefinition;
import app.messages.ServerDefinitionStore;
import app.messages.TrackFile;
import app.messages.UserLog;
import audio.VoiceRecorder;
import presence.Contact;
import presence.ContactBook;
import presence.ContactList;
import presence.ContactStatus;
import presence.PresenceState;
import presence.PresenceStatus;
import app.transfer.UdtLoader;

public class LifeRingApplication extends Application
  implements SharedPreferences.OnSharedPreferenceChangeListener, b, g, a, f
{
  private MessageProcessor messageProcessor;
  private ArrayList<LiveStream> liveStreams;
  private ArrayList<MapTileRequest> downloadQueue;
  private VoiceCallSession callManager;
  private SurfaceHolder surfaceHolder;
  private CallHistoryStore callHistory;
  public boolean recording;
  double latitude;
  private ForegroundTracker audioController;
  private Vibrator vibrator;
  private Hashtable<String, DBRecord> channelCache;
  double longitude;
  private VoiceCallNotifier callNotifier;
  public Whiteboard whiteboard;
  private Hashtable<String, DBRecord> channelGroups;
  private DatagramSocket audioSocket;
  private CallCuePlayer callCuePlayer;
  public int lastConnectionCode;
  private double lastDistance;
  private DatagramSocket controlSocket;
  private VoiceCallActivity voiceCallActivity;
  public StringBuilder logBuffer;
  private GeoPoint lastGeoPoint;
  private ServerSocket fileServerSocket;
  private volatile String callToken;
  private ArrayList<StateEntry> pendingCalls;
  ServerSocket serverSocket;
  private AppPreferences preferences;
  public CircleButton callButton;
  public FloatingActionButton floatingButton;
  private String logTag;
  public String[] channelNames;
  boolean started;
  private boolean enabled;
  private ProtocolSession protocolSession;
  private NetworkDisplay networkDisplay;
  ArrayList<String> availableContacts;
  private boolean initialized;
  public AgisMumbleService mumbleService;
  private File storageDir;
  public ServerStore mumbleClient;
  public MumbleSettings mumbleSettings;
  private boolean active;
  private String userName;
  private int pttShape;
  private MbTilesHelper activeMapLayer;
  Bitmap bitmap;
  private MenuGrid menuGrid;
  private AudioTrack audioTrack;
  private MediaPlayer mediaPlayer;
  private boolean audioPlaying;
  private WebView overlayWebView;
  private LocationInit deviceInfo;
  private WebView profileWebView;
  private OutgoingMessage commandHandler;
  public LoudtalksClient loudtalksClient;
  private boolean appVisible = true;
  private final String className = LifeRingApplication.class.getSimpleName();
  private final Object lock = new Object();
  private String channel = "";
  private boolean firstRun = true;
  public String serverAddress = null;
  public String currentGroup = null;
  public String mumbleHost = null;
  private String lastRequest = null;
  public String mumblePort = null;
  public String mumblePassword = null;
  private PresenceState presenceState = new PresenceState();
  private ContactBook contactBook = new ContactBook();
  private VoiceRecorder recorder;
  public boolean callActive;
  private int retryCount;
  public Set<String> allowedNames;
  public Set<String> blockedUsers;
  public int pttIndex;
  private int baseLevel;
  byte[] audioBuffer;
  private Thread captureThread;
  byte[] recordBuffer;
  String targetHost;
  private ArrayList<ByteBuffer> audioBuffers;
  public boolean muted;
  LiveStream currentStream;
  SimpleDateFormat dateFormat;
  public boolean debugLogging;
  ConnectTask connectTask;
  public ServiceConnection serviceConnection;
  private JumbleObserver jumbleObserver;
  String lastMessageText;
  private String statusText;
  int connectionAttempts;
  private volatile FeatureGate callStateHolder;
  private String preferredChannel;
  private Hashtable<Integer, String> codeNames;
  private String pendingMessage;
  Thread listenerThread;
  private boolean pttDisabled;
  long heartbeatTime;

  public void startFileTransferService() {
    int protocol = getSyncMode();
    // No transfer service runs in sync mode 4, in sync mode 5 when the network role is BROADCAST,
    // or while transfers are blocked. Each of these returns before UDT is set up.
    if ((protocol == 5 && getConfig().getNetworkRole().equals(AppConstants.NetworkRole.BROADCAST.toString())) || (protocol == 4) || isTransferBlocked()) {
      return;
    }
    if (protocol == 5) {
      // Sync mode 5 sets up UDT here, before the server and link checks. It does so even when
      // those checks later keep the service from starting.
      UdtLoader.initUdt();
    }
    // The service starts only with a server present, link status 0 and authentication status 2.
    // Any other state is only logged, and the caller is not told.
    if (hasServer() && getLinkStatus() == 0 && getAuthStatus() == 2) {
      if ((hasServer() && getLinkStatus() == 0 && getAuthStatus() == 2)) {
        if (getConfig() != null) {
          // Transfer server host and port must both be configured
          if ((getConfig().getServerAddress() != null) && (getConfig().getTransferPort() > 0)) {
            // From API 26 on, a background app may not use startService() for this, so the service
            // is started as a foreground service. It must then call startForeground() soon after
            // it starts, or the system stops the app.
            if (Build.VERSION.SDK_INT >= 26) {
              startForegroundService(new Intent(this, FileTransferService.class));
            }
            else {
              startService(new Intent(this, FileTransferService.class));
            }
          }
          else {
            Logger2.debug(this.logTag, String.format("%s - initFileTransferService failed - missing or invalid xfer server:port - [%s:%d]", this.className, getConfig().getServerAddress(), getConfig().getTransferPort()));
          }
        }
        else {
          Logger2.debug(this.logTag, String.format("%s - initFileTransferService failed - missing or invalid app or locinit instance", this.className));
        }
      }
      else {
        Logger2.debug(this.logTag, "Can't start FileTransferService... GotServer = " + hasServer() + "LinkOperational = " + getLinkStatus() + "Authentication status = " + getAuthStatus());
      }
    }
    else {
      Logger2.debug(this.logTag, "Can't start FileTransferService... GotServer = " + hasServer() + " LinkOperational = " + getLinkStatus() + " Authentication status = " + getAuthStatus());
    }
  }

  public void releaseVoiceCall() {
    VoiceCallSession activeCall = null;
    CallHistoryStore historyMgr = null;

    // Both references are read under the lock, but the calls on them are made after it is
    // released. Resync and listener callbacks therefore never run while lock is held, and cannot
    // block other users of it.
    synchronized (lock) {
      activeCall = this.callManager;
      historyMgr = this.callHistory;
    }

    if (activeCall != null) {
      activeCall.resyncParticipants();
    }

    if (historyMgr != null) {
      historyMgr.refreshListeners();
    }
  }

  /**
   * Sends the pending command bytes only when the transport reports pending entries. Any
   * exception, including one from the send, is swallowed, so the caller gets no failure signal.
   */
  public void stopLongRunningService() {
    try {
      synchronized (commandHandler) {
        if (commandHandler != null) {
          if (commandHandler.getTransport().getPendingCount() != 0) {
            LongRunningService.sendData2(this.commandHandler.toBytes());
            // Call state is reset only after sendData2 returns. If the send throws, the reset is
            // skipped.
            resetCallState();
          }
        }
      }
    }
    catch (Exception e) {
    }
  }

  public void setServerAddress(String paramString) {
    this.serverAddress = paramString;
  }

  public void setAutoConnect(boolean paramBoolean) {
    this.appVisible = paramBoolean;
  }

  public ArrayList<StateEntry> getTaskList() {
    return this.pendingCalls;
  }

  public NetworkDisplay getNetworkDisplay() {
    return this.networkDisplay;
  }

  public int getPttShape() {
    return this.pttShape;
  }

  public void loadLoginPage() {
    try {
      if (this.overlayWebView != null) {
        String fileHost = null;
        String localhost = "127.0.0.1";
        // An empty or missing server address falls back to the loopback host.
        if (getConfig().getServerAddress() != null && (getConfig().getServerAddress().length() > 0)) {
          fileHost = getConfig().getServerAddress();
        } else {
          fileHost = localhost;
        }
        String urlToCall = ServiceUrls.nativeLoginUrl(fileHost, this.getString(R.string.login_endpoint));
        this.overlayWebView.loadUrl(urlToCall);
      }

    }
    catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getInstance(), R.string.error_creating_login, Toast.LENGTH_SHORT).show();
    }
  }

  public void saveSettings() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    // Fill in a known server definition when no server address is set
    if (deviceInfo.getServerAddress() == null || deviceInfo.getServerAddress().equals("")) {
      ServerDefinition svrInfo = null;
      if (deviceInfo.getServerName() != null) {
        svrInfo = ServerDefinitionStore.findByName(deviceInfo.getServerName());
      }
      if (svrInfo == null) {
        svrInfo = ServerDefinitionStore.getDefinition(0);
      }
      if (svrInfo != null) {
        deviceInfo.setExtraInfo(svrInfo.getExtraInfo());
        deviceInfo.setPriority(svrInfo.getPriority());
        deviceInfo.setServer(svrInfo.getName(), deviceInfo.getServerOption());
      }
    }
    // Port and distance filter are stored as strings, so whoever reads them must parse them back
    // to numbers.
    editor.putString("server_address", deviceInfo.getServerAddress());
    editor.putString("listen_port", String.valueOf(deviceInfo.getListenPort()));
    editor.putString("handset_name", deviceInfo.getHandsetName().getText());
    editor.putString("handset_number", deviceInfo.getHandsetNumber().getValue());
    editor.putString("photo_path", deviceInfo.getPhotoPath());
    editor.putString("video_path", deviceInfo.getVideoPath());
    editor.putString("player_path", deviceInfo.getPhotoPath());
    editor.putString("audio_path", deviceInfo.getAudioPath());
    editor.putString("camera_path", deviceInfo.getCameraPath());
    editor.putBoolean("voice_alert", deviceInfo.isVoiceAlert());
    editor.putString("distance_filter", String.valueOf(deviceInfo.getDistanceFilter()));
    editor.putBoolean("override_xfer_limit", deviceInfo.isOverrideXferLimit());

    // commit() writes to storage before it returns, so it blocks the calling thread. It is used
    // rather than apply() because of that guarantee.
    editor.commit();
  }

  public void refreshContacts() {
    try {
      // The list is cleared before anything else, so every early return below leaves it empty.
      this.availableContacts.clear();
      PresenceStatus status = getPresence().getStatus();
      // While busy or solo, users are marked against an empty list, and contact statuses are not
      // checked.
      if ((status != null) && ((status == PresenceStatus.BUSY) || (status == PresenceStatus.SOLO))) {
        markMatchingUsers(this.availableContacts);
        return;
      }

      ContactList contacts = getContactSource().getContacts();
      // With no contacts and no sign-in, the method returns without marking anyone.
      if ((contacts.size() == 0) && !getPresence().isSignedIn()) {
        getUserLog().logEntryToLevel('N', this.logTag, "No contacts, want to resignin", UserLog.LEVEL_ONE);
        return;
      }

      for (int i = 0; i < contacts.size(); i++) {
        Contact contact = contacts.get(i);
        if (contact.getStatus() == ContactStatus.AVAILABLE) {
          this.availableContacts.add(contact.getName());
          if (getConfig().isLogLevelEnabled(AppConstants.LogLevel2.VERBOSE)) {
            Log.i(this.className, "Contact Available: " + contact.getName());
          }
          getUserLog().logEntryToLevel('N', this.logTag, "Contact Available: " + contact.getName(), UserLog.LEVEL_ONE);
        }
        else {
          if (getConfig().isLogLevelEnabled(AppConstants.LogLevel2.VERBOSE)) {
            Log.i(this.className, "Contact Not Available: " + contact.getName());
          }
          getUserLog().logEntryToLevel('N', this.logTag, "Contact Not Available: " + contact.getName(), UserLog.LEVEL_ONE);
        }
      }

      // The current user is added after the contact pass, so the self entry is always last.
      if (getPresence().isSelfListed()) {
        this.availableContacts.add(AppPreferences.getInstance().getCurrentUser().getName());
      }

      // When no one is available, markMatchingUsers is not called, and earlier marks stay as they
      // were.
      if ((this.availableContacts != null) && (this.availableContacts.size() > 0)) {
        markMatchingUsers(this.availableContacts);
      }
    }
    catch (Exception e) {
    }
  }

  public void setPendingMessage(String s) {
    this.pendingMessage = s;
  }

  public void setVoiceCallActive(boolean paramBoolean) {
    ForegroundTracker tracker = this.audioController;
    if (tracker != null) {
      tracker.setVisible(paramBoolean);
    }

    // The tracker follows both values, but the call UI is refreshed only when the flag becomes
    // true.
    if (paramBoolean) {
      VoiceCallSession activeCall = getCurrentCall();

      if (activeCall != null) {
        VoiceCall callFromService = activeCall.getCall();

        VoiceCallNotifier ln = this.callNotifier;
        if (ln != null) {
          // The notifier may return a different call object, and that one is the object shown.
          callFromService = ln.updateCall(callFromService);
        }

        updateCallUi(callFromService);
      }
    }
  }

  /**
   * For example, a baseLevel of 2 gives 3. The field itself is not changed.
   */
  public int getNextAttempt() {
    return this.baseLevel + 1;
  }

  public MbTilesHelper getActiveMapLayer() { return this.activeMapLayer; }

  public Set<String> getAllowedUsers()
  {
    return this.allowedNames;
  }

  public void connectMumble() {
    bindMumbleService();

    if (this.mumbleClient == null) {
      this.mumbleClient = new LocalServerStore(this);
    }

    this.mumbleClient.clearServers();

    if (this.mumbleSettings == null) {
      this.mumbleSettings = MumbleSettings.getInstance(this);
    }

    // The input mode is forced to push-to-talk on every connect. This overrides any value stored
    // in the settings.
    this.mumbleSettings.setInputMode("ptt");
    try {
      // Without any certificate file no connection is tried; only startLogLoadTask runs.
      if (CertificateStore.listCertificateFiles(getApplicationContext()).size() == 0) {
        startLogLoadTask();
        return;
      }
      // When several certificate files exist, the first one listed is always used.
      this.mumbleSettings.setCertificatePath(((File) CertificateStore.listCertificateFiles(this).get(0)).getAbsolutePath());

      // Not connected and not connecting: start a new connection
      if ((this.mumbleService == null) ||
        ((this.mumbleService.getConnectionState() != JumbleService.ConnectionState.CONNECTED) && (!this.mumbleService.isReconnecting())
          && (this.mumbleService.getConnectionState() != JumbleService.ConnectionState.CONNECTING)
          && (this.mumbleHost != null) && (this.mumblePort != null) && (this.mumblePassword != null))) {
        // Each attempt builds a new ConnectTask. If getMumbleServer() returns null, the task is
        // made but never executed.
        if (this.connectTask != null) this.connectTask = null;
        this.connectTask = new ConnectTask(this, this.mumbleClient);
        if (getMumbleServer() != null)
          this.connectTask.execute(new Server[]{getMumbleServer()});
        return;
      }
      if (this.mumbleService == null) {
        return;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }

    try {
      // Reconnect when the configured server differs from the current one
      Server service = this.mumbleService.getTargetServer();
      // Reconnects only when host, port and password are all set and one of them differs from the
      // current target server. A port that does not parse as an integer throws here, and the catch
      // below drops it, so no reconnect happens.
      if ((this.mumbleHost != null) && (this.mumblePort != null) && (this.mumblePassword != null)
        && ((!service.getHost().equals(this.mumbleHost)) || (!service.getPassword().equals(this.mumblePassword)) || (service.getPort() != Integer.parseInt(getInstance().mumblePort)))) {
        // The old session is disconnected before the new ConnectTask is built, so the two
        // connections never overlap.
        this.mumbleService.disconnect();
        if (this.connectTask != null) this.connectTask = null;
        this.connectTask = new ConnectTask(this, this.mumbleClient);
        if (getMumbleServer() != null)
          this.connectTask.execute(new Server[]{getMumbleServer()});
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Each press either cycles the PTT channel or, in whiteboard mode, cycles the drawing shape. The
   * chosen channel is saved under the "ptt_group" preference, and an empty string there means no
   * channel.
   */
  public void onPttPressed() {
    AgisMumbleService service = this.mumbleService;
    // A press while the service is transmitting only flushes audio. The channel is not changed and
    // no state is sent.
    if (service != null && service.isTransmitting()) {
      flushAudioBuffer();
      return;
    }

    // State 'X' is sent before the channel changes and state 'A' after it. In whiteboard mode only
    // 'X' is sent.
    getMessageProcessor().sendState('X', getPttTarget());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getCurrentActivity());

    if (Whiteboard.drawingTool != Whiteboard.DrawingTool.drawing_wboard) {
      if (isPttDisabled()) {
        Toast.makeText(getCurrentActivity(), R.string.ptt_channels_disabled, Toast.LENGTH_SHORT).show();
        flushAudioBuffer();
        return;
      }
      String currentChannel = prefs.getString("ptt_group", getInstance().getDefaultPttGroup());

      GroupBook groups = getGroupBook();

      if (!currentChannel.equals("")) {
        // The primary group takes part in cycling only when it exists and has more than one
        // member.
        boolean isTrackable = (AppPreferences.getInstance().getAccount().getPrimaryGroup() != null) && (AppPreferences.getInstance().getAccount().getPrimaryGroup().getSize() > 1);
        // Pressing while on the primary group clears the channel instead of moving on.
        if (isTrackable && currentChannel.equals(AppPreferences.getInstance().getAccount().getPrimaryGroup().getKey())) {
          callButton.setText(getString(R.string.no_ptt));
          floatingButton.setEnabled(false);
          prefs.edit().putString("ptt_group", "").commit();
        }
        else {
          // Find the current channel in our list
          group_loop:
          for (int i = 0; i < groups.getEntries().size(); i++) {
            if (((GroupInfo) groups.getEntries().get(i)).getIdentity().getName().equals(currentChannel)) {
              boolean channelSet = false;
              String nextChannel = null;
              // From any entry but the last, this moves to the next later entry that has call
              // rights. Entries without call rights are skipped, and if none follows, the channel
              // becomes empty.
              if (i != groups.getEntries().size() - 1) {
                // Move to the next channel after the current one that has call rights
                for (int offset = 1; ; offset++) {
                  int channelId = i + offset;
                  if (channelId > groups.getEntries().size()) {
                    continue group_loop;
                  }
                  if (channelId >= groups.getEntries().size()) {
                    break;
                  }
                  GroupInfo group = (GroupInfo) groups.getEntries().get(channelId);
                  if (group.hasCallRights()) {
                    this.callButton.setText(group.getIdentity().getName());
                    this.floatingButton.setEnabled(true);
                    nextChannel = group.getIdentity().getName();
                    channelSet = true;
                    break;
                  }
                }
              }
              else if (isTrackable) {
                // Already on the final channel: go to the primary group
                TrackFile file = getTrackDatabase().findTrack(AppPreferences.getInstance().getAccount().getPrimaryGroup(), 0);

                if ((file != null) && (file.getLabel() != null) && (file.getLabel().getLength() > 0)) {
                  this.callButton.setText(file.getLabel().getText().trim());
                }
                else {
                  this.callButton.setText(AppPreferences.getInstance().getAccount().getPrimaryGroup().getName());
                }
                this.floatingButton.setEnabled(true);
                nextChannel = AppPreferences.getInstance().getAccount().getPrimaryGroup().getKey();
                channelSet = true;
              }
              // This is reached when no later entry has call rights, or when the last entry is
              // current without a trackable primary group.
              if (!channelSet) {
                this.callButton.setText(getString(R.string.no_ptt));
                this.floatingButton.setEnabled(false);
                nextChannel = "";
              }
              prefs.edit().putString("ptt_group", nextChannel).commit();
              flushAudioBuffer();
            }
          }
        }
      }
      else {
        // Reset to the initial channel.
        if (groups.getEntries().size() > 0) {
          this.callButton.setText(((GroupInfo) groups.getEntries().get(0)).getIdentity().getName());
          this.floatingButton.setEnabled(true);
          prefs.edit().putString("ptt_group", ((GroupInfo) groups.getEntries().get(0)).getIdentity().getName()).commit();
        }
        else {
          this.callButton.setText(getString(R.string.no_ptt));
          this.floatingButton.setEnabled(false);
          prefs.edit().putString("ptt_group", "").commit();
        }

        flushAudioBuffer();
      }
      // Adjust text size for UI consistency
      if (this.callButton.getTextSize() > 6) {
        this.callButton.setTextSizeSp(getCurrentActivity(), 7);
      }
      else {
        this.callButton.setTextSizeSp(getCurrentActivity(), 12);
      }
      flushAudioBuffer();

      if (getConfig().getVoiceBackend() == AppConstants.VoiceBackend.MUMBLE) {
        stopTransmitting();
      }
      else if (this.debugLogging) {
        getConfig().getVoiceBackend();
      }
      getMessageProcessor().sendState('A', getPttTarget());
    }
    else {
      // Cycle through the drawing shapes
      setDrawingShape(getDrawingShape() + 1);
      if (getDrawingShape() > 3) {
        setDrawingShape(0);
      }

      // Only map modes 2 and 0 are told about the new shape. In any other mode only the button
      // text changes.
      if (getInstance().getConfig().getMapMode() == 2) {
        getDrawingOverlay().setShape(getDrawingShape());
      }
      else if (getInstance().getConfig().getMapMode() == 0) {
        getMapRenderer().sendWhiteBoardEnabled(Whiteboard.drawingTool == Whiteboard.DrawingTool.drawing_wboard, false);
      }

      if (getDrawingShape() == 0) {
        callButton.setText(getString(R.string.segment));
      }
      else if (getDrawingShape() == 1) {
        callButton.setText(getString(R.string.line));
      }
      else if (getDrawingShape() == 2) {
        callButton.setText(getString(R.string.circle));
      }
      else {
        callButton.setText(getString(R.string.square));
      }
    }
  }

  public String getCurrentGroup() {
    return this.currentGroup;
  }

  public void setPreferredChannel(String channelName) {

    this.preferredChannel = channelName;
  }

  public boolean setMumbleTransmitting(boolean transmitting) {
    boolean isTransmitting = false;
    // Without a bound service this returns false and nothing is changed.
    AgisMumbleService service = this.mumbleService;
    if (service != null) {
      isTransmitting = service.setTransmitting(transmitting);
    }
    return isTransmitting;
  }

  public DatagramSocket getControlSocket() {
    return this.controlSocket;
  }

  public boolean isPttDisabled() {
    return this.pttDisabled;
  }

  public ArrayList<MapTileRequest> getDownloadQueue() {
    return this.downloadQueue;
  }

  public void loadProfilePage() {
    try {
      if (this.profileWebView != null) {
        String fileHost = "";
        String localhost = "127.0.0.1";
        if (getConfig().getServerAddress() != null && (getConfig().getServerAddress().length() > 0)) {
          fileHost = getConfig().getServerAddress();
        } else {
          fileHost = localhost;
        }
        // The profile URL is always built as https. The login URL instead comes from ServiceUrls.
        String urlToCall = "https://" + fileHost + "/" + this.getString(R.string.update_profile_endpoint);
        this.profileWebView.loadUrl(urlToCall);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(getInstance(), R.string.error_creating_login, Toast.LENGTH_SHORT).show();
    }
  }

  public void selectMumbleUser() {
    try {
      Iterator<User> userIterator = getMumbleService().getModelUsers().values().iterator();
      boolean foundUser = false;
      User user;
      // The search stops at the first user whose trimmed name matches the current user's trimmed
      // name.
      while ((userIterator != null) && (!foundUser)) {
        user = userIterator.next();
        if ((user != null) && (user.getName().trim().equals(AppPreferences.getInstance().getCurrentUser().getName().trim()))) {
          foundUser = true;
          setLocalUser(user);
        }
      }
    }
    catch (Exception e) {

    }
  }

  public String getServerAddress()
  {
    return this.serverAddress;
  }

  public void setUserName(String paramString) {
    this.userName = paramString;
  }

  public void setPacketData(boolean paramBoolean)
  {
  }

  public Hashtable<String, DBRecord> getChannelGroups() {
    return this.channelGroups;
  }

  public long getLastUpdateTime() {
    return this.heartbeatTime;
  }

  public ArrayList<LiveStream> getLiveStreams() {
    return this.liveStreams;
  }

  public void resetVoiceState() {
    // The gate is replaced before refreshStatus(), so the refresh sees the unrestricted gate.
    this.callStateHolder = FeatureGate.unrestrictedGate();
    refreshStatus();
    // The session, flag, target and fullscreen reset runs only when config exists and asks for
    // reset on start.
    if ((getConfig() != null) && (getConfig().isResetOnStart())) {
      setSessionActive(false);
      clearFlag(true);
      setSelectedTarget(null);
      setFullscreen(false);
      if (getMapRenderer() != null) {
        getMapRenderer().resendDisplaySetup();
      }
    }
  }

  public void startAudioRecorder() {
    try {
      // The host is taken from config only when none is set yet, so a later config change is not
      // seen once a host is cached.
      if (this.targetHost == null) {
        this.targetHost = getConfig().getAudioHost();
      }

      if (!this.recording) {
        this.recording = true;
      }
      this.captureThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            DatagramSocket sendSocket = new DatagramSocket();

            // An empty or unresolvable host leaves hostAddress null. Captured audio is then played
            // back locally instead of being sent over UDP.
            InetAddress hostAddress = null;
            if ((targetHost != null) && (targetHost.length() > 0)) {
              try {
                hostAddress = InetAddress.getByName(targetHost);
              }
              catch (UnknownHostException e) {
              }
            }
            // The port is read once per thread, so a changed port takes effect only on the next
            // start.
            int port = getAudioPort();

            // The loop runs until recording is set false, and the socket is closed after it exits.
            while (recording) {
              try {
                if ((recorder == null) || !recorder.isRecording()) {
                  continue;
                }
                try {
                  recorder.read(recordBuffer);
                  if (hostAddress != null) {
                    // Send it via UDP
                    DatagramPacket packet = new DatagramPacket(recordBuffer, recordBuffer.length, hostAddress, port);
                    sendSocket.send(packet);
                  }
                  else {
                    playAudio(recordBuffer);
                  }
                }
                catch (Exception e) {
                }
              }
              catch (Exception e) {
                // Only errors outside the read/send step are logged, and they end the capture
                // thread.
                Logger2.error(logTag, "P25 Record error: " + e.getMessage());
                break;
              }
            }
            sendSocket.close();
          }
          catch (Exception e) {
          }
        }
      }, "AudioRecorder Thread");
      this.captureThread.start();
    }
    catch (Exception e) {
    }
  }

}
