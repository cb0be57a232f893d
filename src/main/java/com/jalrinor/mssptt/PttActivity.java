/*
 * Runs the push-to-talk client. onCreate reads the gateway settings, builds the connection objects
 * and starts pollRunnable, which re-posts itself every pollIntervalMs. Each poll checks the WiFi
 * network: a changed SSID tears down and resets the session. On a usable network it first sends a
 * discovery datagram, and once udpSent is set it posts connectRunnable, which starts the UDP talk
 * link, the voice relay or the TCP link. The connection classes report back through shared static
 * fields such as running, connecting and packetCount, and disconnect picks the teardown that
 * matches the active mode.
 */
package com.jalrinor.mssptt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PttActivity extends Activity {

    /**
     * While true, polls never start a connection.
     */
    private static boolean configuring;
    public static boolean running;
    public static boolean altMode;
    public static String lastMessage = "";

    private static Handler pollHandler;
    private static Handler timerHandler;
    public static Handler connectHandler;
    /**
     * Set by resetRunnable when an attempt did not reach running; while true, polls stop retrying
     * and show the check-settings message. Only an SSID change clears it.
     */
    public static boolean reconnectPending;
    /**
     * Delay between polls; 1000 ms gives the 1 s cycle.
     */
    private static int pollIntervalMs = 1000;

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;
    public static boolean wifiStable;
    public static String currentSsid = "";
    public static String displayName;
    public static String overrideName = "";

    public static String statusMessage;
    public static List<LogEntry> logEntries;
    /**
     * One slot per 16-bit value; every slot is reset to empty on an SSID change and on an idle UDP
     * disconnect.
     */
    public static String[] radioId = new String[65536];

    public static boolean paused;
    public static boolean headsetConnected;
    public static boolean connecting;
    /**
     * True once a UdpSendTask datagram went out, false after a send failure or an SSID change;
     * polls connect only while it is true.
     */
    public static boolean udpSent;
    public static boolean pttMicConnected;
    public static Context activityContext;
    public static boolean swapKeys;
    public static boolean speakerOn;
    static boolean headsetMode;
    public static boolean udpEnabled = true;
    public static boolean soundEnabled;

    public static String sourceHost;
    /**
     * Defaults that onCreate replaces with the saved settings.
     */
    public static int controlPort = 64010;
    public static int voicePort = 64020;
    public static int udpPort = 64030;

    static {
        new HashMap<>();
        new HashMap<>();
    }

    public static int packetCount = 0;
    /**
     * createFramedPacket copies its first three bytes, so it must hold at least three when the TCP
     * poll sends.
     */
    public static byte[] commandPayload;
    public static String wifiName = "";

    public static TcpConnection tcpSender;
    public static UdpConnection udpConnection;
    public static DatagramSocket udpSocket;
    /**
     * In UDP mode, chooses UdpConnection (true) or VoiceRelay (false).
     */
    public static boolean udpSource = true;
    public static ConnectionTask networkTask;
    public static TalkSender sendTask;
    public static VoiceRelay relay;

    static {
        "0123456789ABCDEF".toCharArray();
    }

    public static AudioManager audioManager;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothHeadset headset;
    public static BluetoothProfile.ServiceListener headsetListener;

    /**
     * Sets up the shared state and the connection objects, then starts the 1 s poll. The gateway
     * address and its control, voice and UDP ports come from the "ptt_gateway_*" settings.
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        android.content.SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        sourceHost = settings.getString("ptt_gateway_address", "127.0.0.1");
        // Integer.parseInt throws NumberFormatException on a non-numeric port setting, which ends
        // onCreate.
        controlPort = Integer.parseInt(settings.getString("ptt_gateway_control_port", "64010"));
        voicePort = Integer.parseInt(settings.getString("ptt_gateway_voice_port", "64020"));
        udpPort = Integer.parseInt(settings.getString("ptt_gateway_udp_port", "64030"));
        logEntries = new java.util.ArrayList<LogEntry>();
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Taken from the application context, because a WiFi service obtained through an activity
        // context can keep the activity referenced.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // These objects must exist before the first poll, since the poll, connectRunnable and
        // disconnect call them.
        tcpSender = new TcpConnection();
        udpConnection = new UdpConnection();
        relay = new VoiceRelay();
        sendTask = new TalkSender();
        networkTask = new ConnectionTask();
        pollHandler = new Handler();
        timerHandler = new Handler();
        connectHandler = new Handler();
        // Asynchronous: headset is filled in later, by onServiceConnected.
        registerHeadsetListener();
        // Posted rather than run directly, so the first poll happens after onCreate returns.
        pollHandler.post(pollRunnable);
    }

    @Override
    protected void onDestroy() {
        // Ends the poll chain before teardown, so no further connect can be posted.
        pollHandler.removeCallbacks(pollRunnable);
        disconnect();
        if (bluetoothAdapter != null && headset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
        super.onDestroy();
    }

    /**
     * logEntries is created in onCreate, so this must not be called before it; the beep also
     * depends on soundEnabled.
     */
    public static void addLogEntry(LogEntry logEntry, boolean beep) {
        logEntries.add(logEntry);

        if (beep) {
            playRingtone();
        }
    }

    /**
     * Called from onCreate and again on each Bluetooth ACL connect; each call builds a new
     * listener and requests a fresh proxy, and it needs activityContext set.
     */
    public static void registerHeadsetListener() {
        if (bluetoothAdapter != null) {
            headsetListener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profileType, BluetoothProfile bluetoothProfile) {
                    if (profileType == BluetoothProfile.HEADSET) {
                        headset = (BluetoothHeadset) bluetoothProfile;
                        List<BluetoothDevice> activeHeadsets = headset.getConnectedDevices();

                        // With no connected device, pttMicConnected keeps its previous value.
                        if (activeHeadsets.isEmpty()) {
                            return;
                        }

                        // Each device overwrites the flag, so it ends up reflecting the last
                        // device in the list.
                        for (BluetoothDevice headsetInstance : activeHeadsets) {
                            pttMicConnected =  "DellKing PTT Mic".equals(headsetInstance.getName());
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profileType) {
                    if (profileType == BluetoothProfile.HEADSET) {
                        headset = null;
                    }
                }
            };

            bluetoothAdapter.getProfileProxy(activityContext, headsetListener, BluetoothProfile.HEADSET);
        }

    }

    /**
     * Any exception from the ringtone lookup or playback is caught and printed, so the caller
     * continues.
     */
    public static void playRingtone() {

        if (soundEnabled) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(activityContext.getApplicationContext(), notification);

                if (r != null) {
                    r.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops a queued resetRunnable so it cannot set reconnectPending after a deliberate
     * disconnect, and clears connecting.
     */
    private static void cancelResetCallback() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(resetRunnable);
            connecting = false;
        }
    }

    // This block executes regularly to check the cell and wifi states
    private static Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // While paused, all checks are skipped, but the postDelayed at the end keeps the chain
            // alive.
            if (!paused) {
                final NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
                // The quotes are stripped so that the currentSsid comparison and the placeholder
                // cases below work on the bare name.
                final String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\"", "");

                // Example: the network goes from A to B. On the first poll B differs from A, so
                // the session resets and switchMode stays false. On the next poll B equals B, so a
                // connect can proceed.
                if (!ssid.equals(currentSsid)) {
                    if (running) {
                        disconnect();
                    }

                    lastMessage = "";
                    packetCount = 0;
                    Arrays.fill(radioId, "");
                    overrideName = "";

                    reconnectPending = udpSent = false;
                    statusMessage = activityContext.getResources().getString(R.string.wificonnecting);
                }

                // These placeholder values mean no usable network name, so they show as "No WiFi".
                switch (ssid) {
                    case "":
                    case "0x":
                    case "<unknown ssid>":
                        wifiName = "No WiFi";
                        break;
                    default:
                        wifiName = ssid;
                }

                boolean switchMode = false;

                if (netinfo != null) {
                    if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        wifiStable = netinfo.isConnected();
                        // On WiFi, the SSID must match the previous poll, and the network must be
                        // connected unless in TCP mode.
                        switchMode = ssid.equals(currentSsid) && (wifiStable || (!udpEnabled));
                    } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        switchMode = !udpEnabled; // Mobile only active in TCP mode
                    }
                }

                // The gateway is first reached by a discovery datagram on its UDP port; once one
                // has gone out (udpSent), a later poll connects.
                if (switchMode && !udpSent) {
                    // A null socket makes UdpSendTask open and close its own; a length of 0 sends
                    // the whole 4-byte packet. This repeats every poll until a send succeeds.
                    new UdpSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, PacketBuilder.createDefaultPacket(), 0, sourceHost, udpPort, null);
                }

                // Start connecting
                if (switchMode && udpSent && !running && !connecting && !reconnectPending && !configuring) {
                    // connectRunnable sets connecting, which keeps later polls from posting it
                    // again.
                    connectHandler.post(connectRunnable);
                }

                // In TCP mode, send a framed packet while no packets were counted
                if ((!udpEnabled) && running) {
                    if (packetCount == 0) {
                        byte[] framedPayload = PacketBuilder.createFramedPacket(commandPayload, (byte) 0x00);
                        tcpSender.sendData(framedPayload, framedPayload.length);
                    }
                }

                if (reconnectPending) {
                    statusMessage = activityContext.getResources().getString(R.string.checksettings);
                }

                // A non-empty overrideName wins over the WiFi name.
                displayName = overrideName.equals("") ? wifiName : overrideName;
                // Stored last, so the next poll's change check compares against this one.
                currentSsid = ssid;
            }

            // Re-posted even when paused.
            pollHandler.postDelayed(pollRunnable, pollIntervalMs);
        }
    };

    /**
     * Marks connecting and starts the link that matches udpEnabled and udpSource; each link clears
     * connecting once data arrives or it stops.
     */
    private static Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            connecting = true;

            if (udpEnabled) {
                statusMessage = activityContext.getResources().getString(R.string.udpconnecting);

                if (udpSource) {
                    udpConnection.start();
                } else {
                    relay.start();
                }
            } else {
                statusMessage = activityContext.getResources().getString(R.string.tcpconnecting);
                tcpSender.connect();
            }
        }
    };

    /**
     * Turns an attempt that never reached running into reconnectPending, which stops polls from
     * retrying.
     */
    private static Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                connecting = false;
                reconnectPending = true;
            }
        }
    };

    /**
     * Tears down whichever link the mode uses. In TCP mode a running link gets the end packet
     * through TalkSender; otherwise the socket is only closed.
     */
    public static void disconnect() {
            if (udpEnabled) {
                if (running) {
                    if (udpSource) {
                        byte[] discoveryPayloadARR = PacketBuilder.createDefaultPacket();
                        // Reuses the talk link's socket, so the end packet leaves from the port
                        // that sent the announcement.
                        new UdpSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, discoveryPayloadARR, 0, sourceHost, udpPort, udpSocket);
                    } else {
                        byte[] commandPayloadARR = PacketBuilder.createDefaultPacket();
                        new UdpSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commandPayloadARR, 0, sourceHost, voicePort, null);
                    }
                }

                // Nothing started or running: only the session counters are reset.
                if (!connecting && !running) {
                    connecting = false;
                    running = false;
                    Arrays.fill(radioId, "");
                    packetCount = 0;

                    if (udpSent) {
                        // This status is shown only if discovery had succeeded.
                        statusMessage = activityContext.getResources().getString(R.string.disconnected);
                    }
                } else {
                    // Only the loop's flag is cleared here; running and connecting stay set until
                    // the loop notices, within its 500 ms receive timeout.
                    if (udpSource) {
                        udpConnection.stop();
                    } else {
                        relay.stop();
                    }
                }
            } else {
                cancelResetCallback();

                if (running) {
                    // Sends the end packet, then closes the link.
                    sendTask.send();
                } else {
                    tcpSender.close();
                }
            }
    }

}
