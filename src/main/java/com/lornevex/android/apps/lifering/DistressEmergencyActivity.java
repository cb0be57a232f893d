/*
 * Runs a distress screen that reloads configuration, registers the device identity, prepares media
 * folders and the communication service in onCreate, then shows either the declare or the cancel
 * control depending on whether the current session's call state has an emergency active. All
 * clicks go through one onClick: the emergency button toggles the category panel, picking a
 * category sends code 'E' with a 'J' position report, and cancelling sends ' ' with an 'F'
 * own-position report. Timer messages on the application's main handler are shared state, cleared
 * by cancelPendingMessages before a new 250 ms timer is posted and again on cancel, back and
 * destroy. onDestroy then tears down the service, sockets, encoder, file transfer, logging and
 * local database.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.apps.lifering.util.MapDataManager;
import com.lornevex.android.apps.movement.TrackLogger;

import java.io.File;

import app.fields.FieldParser;
import app.messages.LocationInit;
import app.messages.ServerDefinitionStore;
import app.messages.SessionManager;
import app.messages.TrackFile;
import app.messages.TruncatedText2;
import app.messages.UpperKey;

public class DistressEmergencyActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = LifeRingMain.class.getSimpleName();
    private static final String LOG_TAG = AppConstants.appTag;

    ImageView fab;
    LinearLayout selectionLayout;
    LinearLayout quickCallContainer;
    Toolbar footerToolbar;

    Animation showAnimation;
    Animation hideAnimation;

    ImageView kidnapIcon;
    ImageView fireIcon;
    ImageView medicIcon;
    ImageView crashIcon;
    ImageView shooterIcon;
    ImageView toolCancelIcon;
    CircleButton emergencyButton;
    CircleButton cancelEmergencyButton;
    CircleButton call911Button;
    CircleButton callSecurityButton;

    /**
     * Captured when the activity object is constructed, before onCreate, so every method here
     * works on the same application singleton.
     */
    LifeRingApplication appInstance = LifeRingApplication.getInstance();

    private ServerMonitor serverMonitor;

    /**
     * Holds the opened camera only while the torch is lit; onDestroy uses a non-null value as the
     * sign that the torch must be switched off.
     */
    Camera camera = null;

    /**
     * Flipped by the flashlight button on each press, so it decides whether the next press opens
     * or releases the camera.
     */
    boolean flashlightOn = false;

    /**
     * Removes queued main-handler messages whose what-code matches any listed value; code 250 is
     * the one sendEmergencyCode posts with a 250 ms delay.
     */
    private void cancelPendingMessages() {
        // timer message codes posted to the main handler
        int[] counts = {250, 1000, 2000, 10000, 20000, 30000, 60000, 120000};
        for (int count : counts) {
            // Each removal has its own try, so one failing code does not stop the rest from being
            // cleared.
            try {
                appInstance.mainHandler.removeMessages(count);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Acts only in sync mode 1 and only when isApplicationReady holds; otherwise it returns
     * without touching the service.
     */
    private void startCommunications(boolean fIgnoreReceivedCount) {
        try {
            if (appInstance.getSyncMode() == 1) {

                if (!isApplicationReady()) {
                    return;
                }
                // The flag only bypasses the hasForegroundService test; a running service or a
                // received count above 2 still sends control to the else branch, including when
                // the service is simply already up.
                if (!LongRunningService.isRunning() && LongRunningService.getReceivedCount() <= 2
                        && (fIgnoreReceivedCount || !appInstance.hasForegroundService())) {
                    // From Android O a background start must use startForegroundService; both
                    // paths pass the same action to the service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(new Intent(this, LongRunningService.class).setAction("STARTFOREGROUND_ACTION"));
                    } else {
                        startService(new Intent(this, LongRunningService.class).setAction("STARTFOREGROUND_ACTION"));
                    }
                }

                else {
                    appInstance.setServiceState(1);
                    appInstance.setConnectionMode(0);

                    // The counter counts passes through this branch: from 0 it reaches 3 on the
                    // third pass, and the fourth pass sees 3 > 2, resets it to 0 and asks the
                    // service to close.
                    if (appInstance.serviceFailureCount > 2) {
                        appInstance.serviceFailureCount = 0;
                        LongRunningService.requestClose();
                    } else {
                        appInstance.serviceFailureCount++;
                    }

                    Logger2.error(
                            "LIFE ASSIST",
                            String.format("%s - Error - ongoing exceptions encountered in communications service...unable to continue %b %b %d",
                                    "LIFE ASSIST",
                                    LongRunningService.isSocketOpen(),
                                    LongRunningService.isConnected(),
                                    appInstance.getRetryCount()
                            )
                    );
                }
            }
        } catch (Exception ex) {
        }
    }

    private void resetSession() {
        LifeRingApplication.getInstance().callActive().clear();

        SessionManager.getCurrent();
    }

    /**
     * Falls back from the configured handset name to the current user's name, then to a timestamp
     * suffix; the hint toast appears only when the configured name is missing or empty.
     */
    public void ensureHandsetName() {
        TruncatedText2 name = appInstance.getConfig().getHandsetName();
        if (name == null || name.getLength() <= 0) {
            Toast.makeText(this, "Initial Startup: \nTo change your Handset Name, \npress the handset's menus button, \nthen selecting 'Settings', then 'System Setup'", Toast.LENGTH_LONG).show();
            if (name == null || name.getLength() <= 0)
                name = new TruncatedText2(appInstance.getCurrentUserRecord().getName());
            if (name == null || name.getLength() <= 0)
                name = new TruncatedText2(TruncatedText2.timestampSuffix());
        }

        // The chosen name is written to user settings and to the config even when it did not
        // change.
        appInstance.setUserSettings(name);

        appInstance.getConfig().setHandsetName(name);
    }

    /**
     * Readiness here means the application exists and reports a pending alert; startCommunications
     * and runStartupChecks both depend on it.
     */
    private boolean isApplicationReady() {
        LifeRingApplication application = appInstance;
        if (application == null) {
            return false;
        }
        return application.hasPendingAlert();
    }

    private void runStartupChecks() {
        boolean bError = false;
        String startupMessage = null;

        // The setup hint is shown only when map settings are unconfigured and the application is
        // not ready.
        if (!LifeRingApplication.getInstance().getMapSettings().isConfigured()) {
            if (!isApplicationReady()) {
                startupMessage = "Initial Startup: \nPlease enter your Server and/or Port\nby pressing the handset's menus button, \nthen selecting 'Settings', then 'Network Preferences'";
                bError = true;
            }
        }
        if (bError) {
            Toast.makeText(this, startupMessage, Toast.LENGTH_LONG).show();
        }
        // A running service is closed and stopped first so the following startCommunications(true)
        // can start it again.
        if (LongRunningService.isRunning()) {
            LongRunningService.requestClose();
            boolean result = stopService(new Intent(this, LongRunningService.class));
            Logger2.debug(LOG_TAG, String.format("     return from stopservice [%b]", result));
        }

        if (!LongRunningService.isConnected()) {
            startCommunications(true);
        }

        // Fresh map and track helpers replace any left by an earlier session.
        LifeRingApplication.getInstance().setMapDataManager(new MapDataManager());
        LifeRingApplication.getInstance().setTrackLogger(new TrackLogger());
        // onDestroy calls serverMonitor.stop() without a null check, so this assignment has to
        // happen during onCreate.
        serverMonitor = new ServerMonitor();
    }

    /**
     * Creates the video, audio and photo folders named in the config; a failed mkdirs only shows a
     * toast and the next folder is still tried.
     */
    private void createMediaDirectories() {
        File file = new File(LifeRingApplication.getInstance().getConfig().getVideoDir());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Toast.makeText(getApplicationContext(), "Cannot create video directory - " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
        }
        file = new File(LifeRingApplication.getInstance().getConfig().getAudioDir());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Toast.makeText(getApplicationContext(), "Cannot create audio directory - " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
        }
        file = new File(LifeRingApplication.getInstance().getConfig().getPhotoDir());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Toast.makeText(getApplicationContext(), "Cannot create photo directory - " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends an 'X' position report and zeroes the last message time, then blocks the calling
     * thread for one second; callers include dialog handlers and onDestroy, so that second is
     * spent on the main thread.
     */
    private void resetState() {
        appInstance.getMessageProcessor().sendPositionReport('X');
        appInstance.getMessageProcessor().setLastMessageTime(0L);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
        // the link writes the queued reports (out of emergency, logout) before it is taken down
        appInstance.setConnectionMode(0);
    }

    /**
     * Sends the code through the session's call state, restarts the timer chain with a single 250
     * ms message and sends a 'J' position report before updating the buttons.
     */
    public void sendEmergencyCode(char val) {
        appInstance.getConfig().setTestValue("TEST");
        SessionManager.getCurrent().getStatistics().getCallState().sendCode(val);
        cancelPendingMessages();
        appInstance.mainHandler.sendEmptyMessageDelayed(250, 250L);
        appInstance.getMessageProcessor().sendPositionReport('J');
        // Runs onClick's emergency-button case, which collapses the open category panel and brings
        // back the fab; the visibility changes after it override whatever that case left.
        emergencyButton.callOnClick();
        emergencyButton.setVisibility(View.GONE);
        if (quickCallContainer.isShown()) {
            quickCallContainer.setVisibility(View.GONE);
        }
        cancelEmergencyButton.setVisibility(View.VISIBLE);
    }

    public String getPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number needs phone-state permission and may return null or empty; registerDevice
        // wraps this call in a try and keeps an empty number on failure.
        String phoneNumber = tMgr.getLine1Number();
        return FieldParser.lastChars(phoneNumber, 10);
    }

    @Override
    public void onBackPressed() {
        TrackFile trackFile = SessionManager.getCurrent();
        // Each link of the chain is null-checked because the session may have no statistics or
        // call state yet.
        if (trackFile != null && trackFile.getStatistics() != null && trackFile.getStatistics().getCallState() != null) {
            if (trackFile.getStatistics().getCallState().isEmergencyActive()) {
                DialogStyler.createPrimaryDialog(new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Exiting will cancel the emergency.")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelPendingMessages();
                                resetState();
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        })
                        .setNegativeButton("GO BACK", null), this);
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.group_distress_emergency_button:
                // The emergency button toggles on the panel's visibility: hidden means open the
                // category panel, shown means close it.
                if (!selectionLayout.isShown()) {
                    if (fab.isShown()) {
                        fab.setVisibility(View.GONE);
                        fab.startAnimation(hideAnimation);
                    }
                    // When the footer toolbar is visible the panel is not opened, though the fab
                    // has already been hidden.
                    if (footerToolbar.isShown()) {
                        break;
                    }
                    selectionLayout.setVisibility(View.VISIBLE);
                    selectionLayout.startAnimation(showAnimation);
                    if (quickCallContainer.isShown()) {
                        quickCallContainer.setVisibility(View.GONE);
                        quickCallContainer.startAnimation(hideAnimation);
                    }
                    emergencyButton.setImageDrawable(getResources().getDrawable(R.drawable.emergency_cancel));
                    emergencyButton.setText("CANCEL");
                    break;
                }
                selectionLayout.setVisibility(View.GONE);
                selectionLayout.startAnimation(hideAnimation);
                // The quick-call buttons come back only when no emergency is active, so closing
                // the panel during an emergency keeps them hidden.
                if (!SessionManager.getCurrent().getStatistics().getCallState().isEmergencyActive()) {
                    quickCallContainer.setVisibility(View.VISIBLE);
                    quickCallContainer.startAnimation(showAnimation);
                }
                emergencyButton.setImageDrawable(getResources().getDrawable(R.drawable.emergency_white));
                emergencyButton.setText("DECLARE EMERGENCY");
                fab.setVisibility(View.VISIBLE);
                fab.startAnimation(showAnimation);
                break;
            case R.id.group_distress_emergency_kidnap:
            case R.id.group_distress_emergency_fire:
            case R.id.group_distress_emergency_medic:
            case R.id.group_distress_emergency_crash:
            case R.id.group_distress_emergency_shooter:
                declareEmergency();
                break;
            case R.id.group_distress_cancel_emergency:
                // Confirming restores the declare controls, sends a blank code and an 'F'
                // own-position report, runs resetState and only then clears the timers.
                if (SessionManager.getCurrent().getStatistics().getCallState().isEmergencyActive()) {
                    DialogStyler.createPrimaryDialog(new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Cancel the emergency?")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    cancelEmergencyButton.setVisibility(View.GONE);
                                    emergencyButton.setVisibility(View.VISIBLE);
                                    quickCallContainer.setVisibility(View.VISIBLE);
                                    SessionManager.getCurrent().getStatistics().getCallState().sendCode(' ');
                                    appInstance.getMessageProcessor().sendOwnPosition('F', null);

                                    resetState();
                                    cancelPendingMessages();
                                }
                            })
                            .setNegativeButton("GO BACK", null), this);
                    break;
                }
                // Without an active emergency the cancel button does nothing.
                return;
            case R.id.group_distress_call_911:
                // ACTION_CALL dials immediately without showing the dialer and needs the call
                // permission.
                startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:" + "9999191911")));
                break;
            case R.id.group_distress_call_security:
                String sec = appInstance.getConfig().getSecurityNumber();
                // An empty configured security number falls back to the same fixed number used by
                // the other call button.
                if (sec == null || sec.length() <= 0)
                    sec = "9999191911";
                startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:" + sec)));
                break;
            case R.id.group_distress_history_button:
                intent = new Intent(this, MailBoxActivity2.class);
                intent.putExtra("type", 3);
                intent.putExtra("allMessages", true);
                startActivity(intent);
                break;
            case R.id.group_distress_messaging_button:
                intent = new Intent(appInstance, MessagesMain.class);
                intent.putExtra("type", AppConstants.defaultIndex);
                startActivity(intent);
                break;
            case R.id.group_distress_flashlight_button:
                // Sets the flag even if opening the camera threw, since the helper catches its own
                // exceptions.
                if(!flashlightOn) {
                    turnOnFlashlight();
                    flashlightOn = true;
                }
                else {
                    turnOffFlashlight();
                    flashlightOn = false;
                }
                break;
            // Listened to, but no action is taken.
            case R.id.group_distress_notification_button:
                break;
        }
        // Runs after the first switch, so both call buttons dial first and then mark the emergency
        // declared.
        switch (view.getId()) {
            case R.id.group_distress_call_911:
            case R.id.group_distress_call_security:
                onEmergencyDeclared();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_distress_emergency);
        setTitle("Declaring an Emergency");

        // On API 21 and later the window paints its own opaque status bar background.
        if (Build.VERSION.SDK_INT >= 21) {
            // let the window draw an opaque status bar background
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setElevation(10.0F);

        showAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_from_middle);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_to_middle);

        // Overrides the durations loaded from the animation resources so every panel transition
        // takes 100 ms.
        showAnimation.setDuration(100);
        hideAnimation.setDuration(100);

        toolCancelIcon = (ImageView) findViewById(R.id.group_distress_tool_cancel);
        selectionLayout = (LinearLayout) findViewById(R.id.group_distress_selection);
        quickCallContainer = (LinearLayout) findViewById(R.id.group_distress_quick_call_container);
        // The view is cast to ImageButton but kept in an ImageView field, so only ImageView
        // methods are used on it.
        fab = (ImageButton) findViewById(R.id.fab);
        footerToolbar = (Toolbar) findViewById(R.id.toolbar_footer);
        footerToolbar.setContentInsetsAbsolute(0, 0);

        kidnapIcon = (ImageView) findViewById(R.id.group_distress_emergency_kidnap);
        fireIcon = (ImageView) findViewById(R.id.group_distress_emergency_fire);
        medicIcon = (ImageView) findViewById(R.id.group_distress_emergency_medic);
        crashIcon = (ImageView) findViewById(R.id.group_distress_emergency_crash);
        shooterIcon = (ImageView) findViewById(R.id.group_distress_emergency_shooter);
        emergencyButton = (CircleButton) findViewById(R.id.group_distress_emergency_button);
        emergencyButton.setText("DECLARE EMERGENCY");
        emergencyButton.setTextSizeSp(this, 15);
        cancelEmergencyButton = (CircleButton) findViewById(R.id.group_distress_cancel_emergency);
        cancelEmergencyButton.setText("CANCEL EMERGENCY");
        cancelEmergencyButton.setTextSizeSp(this, 15);
        call911Button = (CircleButton) findViewById(R.id.group_distress_call_911);
        call911Button.setText("911");
        call911Button.setTextSizeSp(this, 15);
        callSecurityButton = (CircleButton) findViewById(R.id.group_distress_call_security);
        callSecurityButton.setText("SECURITY");
        callSecurityButton.setTextSizeSp(this, 15);

        // Device info is cleared before the config is read, and the config is then loaded into the
        // fresh server definition store installed below.
        appInstance.setDeviceInfo((LocationInit) null);
        LocationInit config = appInstance.getConfig();

        ServerDefinitionStore store = LifeRingApplication.getInstance().getServerDefinitionStore();
        // Existing definitions are cleared before the store is replaced, so the dump below lists
        // only what config.load added to the new store.
        if (store != null && store.getCount() > 0) {
            store.getDefinitions().clear();
        }
        appInstance.setServerDefinitionStore(new ServerDefinitionStore());
        config.load();
        appInstance.startSatelliteTracker();

        LifeRingApplication.getInstance().getServerDefinitionStore().dumpToLog();

        appInstance.saveSettings();

        // Defaults are applied only when no last number has been stored.
        if (config.getLastNumber() == null || config.getLastNumber().length() == 0) {
            appInstance.getConfig().ensureDefaults();
        }

        // Registered under TAG; onDestroy removes the same key.
        appInstance.registerContext(TAG, appInstance);
        appInstance.setActive(false);

        DBLocal.clearMaps(true);
        // registerDevice may call finish(), but onCreate still runs the remaining setup after it
        // returns.
        registerDevice();
        ensureHandsetName();

        File f = AppConstants.sdCardDir;
        if (!f.exists()) {
            f.mkdirs();
        }
        createMediaDirectories();

        // The active call record is cleared before runStartupChecks starts communications.
        resetSession();
        runStartupChecks();

        TrackFile trackFile = SessionManager.getCurrent();
        // The starting buttons follow the stored call state: an active emergency shows only the
        // cancel control, anything else, including a missing session, shows declare and
        // quick-call.
        if (trackFile != null && trackFile.getStatistics() != null && trackFile.getStatistics().getCallState() != null) {
            if (trackFile.getStatistics().getCallState().isEmergencyActive()) {
                cancelEmergencyButton.setVisibility(View.VISIBLE);
                emergencyButton.setVisibility(View.GONE);
                quickCallContainer.setVisibility(View.GONE);
            } else {
                cancelEmergencyButton.setVisibility(View.GONE);
                emergencyButton.setVisibility(View.VISIBLE);
                quickCallContainer.setVisibility(View.VISIBLE);
            }
        } else {
            cancelEmergencyButton.setVisibility(View.GONE);
            emergencyButton.setVisibility(View.VISIBLE);
            quickCallContainer.setVisibility(View.VISIBLE);
        }

        toolCancelIcon.setOnClickListener(this);
        fab.setOnClickListener(this);
        emergencyButton.setOnClickListener(this);
        cancelEmergencyButton.setOnClickListener(this);
        callSecurityButton.setOnClickListener(this);
        call911Button.setOnClickListener(this);

        kidnapIcon.setOnClickListener(this);
        fireIcon.setOnClickListener(this);
        medicIcon.setOnClickListener(this);
        crashIcon.setOnClickListener(this);
        shooterIcon.setOnClickListener(this);
        findViewById(R.id.group_distress_notification_button).setOnClickListener(this);
        findViewById(R.id.group_distress_history_button).setOnClickListener(this);
        findViewById(R.id.group_distress_flashlight_button).setOnClickListener(this);
        findViewById(R.id.group_distress_messaging_button).setOnClickListener(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A lit torch is released before teardown so the camera is not left open.
        if (camera != null) {
            turnOffFlashlight();
            flashlightOn = false;
        }

        cancelPendingMessages();
        LifeRingApplication.getInstance().getCallButton().setEnabled(false);
        LifeRingApplication.getInstance().getFloatingButton().setEnabled(false);
        // Sends the 'X' report and waits one second while the connection is still up, before the
        // monitor stops and the connection mode drops to 0.
        resetState();

        serverMonitor.stop();
        appInstance.setServiceState(1);

        appInstance.setConnectionMode(0);
        appInstance.setServiceState(1);

        LifeRingApplication.getInstance().clearSession();

        // Service teardown happens only when the communication service is running; the socket
        // cleanup below is skipped otherwise.
        if (LongRunningService.isRunning()) {
            Logger2.debug("LIFE ASSIST", String.format("     stopping comm service"));

            String deviceModel = appInstance.getConfig().getDeviceModel();
            // Only the matching device model gets the range-finder exit broadcast.
            if (deviceModel != null && deviceModel.contains("PLRF25C")) {
                LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_EXIT_RANGE_FINDER"));
            }

            LongRunningService.requestClose();

            if (appInstance.getRangeFinderConnection() != null && appInstance.getRangeFinderConnection().acceptedSocket != null) {
                // The accepted socket's input stream and then the socket are closed in separate
                // tries, so a failure in one does not skip the other, and the reference is nulled
                // afterwards.
                try {
                    appInstance.getRangeFinderConnection().acceptedSocket.getInputStream().close();
                } catch (Exception ex) {
                }
                try {
                    appInstance.getRangeFinderConnection().acceptedSocket.close();
                } catch (Exception ex) {
                }
                appInstance.getRangeFinderConnection().acceptedSocket = null;
            }

            if (appInstance.getRangeFinderConnection() != null && appInstance.getRangeFinderConnection().serverSocket != null) {
                try {
                    appInstance.getRangeFinderConnection().serverSocket.close();
                } catch (Exception ex) {
                }
                appInstance.getRangeFinderConnection().serverSocket = null;
            }
            Logger2.debug("LIFE ASSIST", String.format("     after requestserviceclose comm service"));

            boolean result = stopService(new Intent(this, LongRunningService.class));

            Logger2.debug("LIFE ASSIST", String.format("     return from stopservice [%b]", result));
        }

        if (appInstance.hasEncoder()) {
            try {
                if (appInstance.getEncoder() != null) {
                    appInstance.getEncoder().stop();
                }
            } catch (Exception e) {
            }
        }
        FileTransferService service = FileTransferService.getInstance();
        if (service != null && service.isRunning()) {
            service.stop();
        }
        appInstance.removeContext(TAG);
        LifeRingApplication.getInstance().getMovementTracker().stop();

        // Logging is stopped before the database work below, which logs nothing.
        Logger2.stop();

        // A failure while marking records is ignored so that saveAll and clearAll still run.
        try {
            DBLocal.markRecordsByUnit(true, appInstance.getConfig().getDistressLog().getText().trim(), true);
        } catch (Exception ex) {
        }
        // Records are saved before the local store is cleared.
        DBLocal.saveAll();
        DBLocal.clearAll();
    }

    /**
     * Builds the android key from the secure android_id and finishes the activity when the key is
     * empty; whatever is thrown in here is swallowed.
     */
    public void registerDevice() {
        try {
            LocationInit config = appInstance.getConfig();
            UpperKey theKey = new UpperKey(Settings.Secure.getString(getApplicationContext().getContentResolver(), "android_id"), 2);
            if (theKey.length3() <= 0) {
                Toast.makeText(this, "Must have valid android number ", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            appInstance.setCurrentUser(theKey.getValue());
            config.setAndroidKey(theKey);
            String phoneNumber = "";
            try {
                phoneNumber = getPhoneNumber();
            } catch (Exception ex) {
            }
            // Sync mode 2 keys the phone from the handset id; otherwise the phone-number key is
            // stored only when it is non-empty.
            UpperKey pk = new UpperKey(phoneNumber, 1);
            if (appInstance.getSyncMode() == 2) {
                config.setPhoneKey(new UpperKey(config.getHandsetId(), 4));
            } else if (pk.length3() > 0) {
                config.setPhoneKey(pk);
            }

            // The setup prompt depends on the phone-number key even in sync mode 2, and appears
            // only when no primary key exists either.
            if (pk.length3() <= 0 && (config.getPrimaryKey() == null || config.getPrimaryKey().length3() <= 0)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.please_enter_phone_number) + getString(R.string.settings_system_setup)).setTitle("Initial Setup").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                DialogStyler.createStyledDialog(builder, this);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * All five category icons arrive here and send the same 'E' code whatever category was tapped.
     */
    public void declareEmergency() {
        sendEmergencyCode('E');
    }

    /**
     * Used after a quick call, this saves the session into the active call record but neither
     * restarts the timer chain nor sends the 'J' report that sendEmergencyCode does.
     */
    public void onEmergencyDeclared() {
        SessionManager.getCurrent().getStatistics().getCallState().sendCode('E');
        appInstance.callActive().save(SessionManager.getCurrent());
        emergencyButton.setVisibility(View.GONE);
        quickCallContainer.setVisibility(View.GONE);
        cancelEmergencyButton.setVisibility(View.VISIBLE);
    }

    /**
     * Releases the camera and clears the field only when the device reports a flash; any exception
     * is printed and swallowed.
     */
    public void turnOffFlashlight() {
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the default camera, switches it to torch mode and starts preview; the camera stays
     * open in the field until turnOffFlashlight releases it.
     */
    public void turnOnFlashlight() {
        try {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                camera = Camera.open();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
