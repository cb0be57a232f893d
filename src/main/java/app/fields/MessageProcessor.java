/*
 * Builds, sends and routes the app's protocol messages: the send methods fill a message object,
 * stamp it with an envelope from buildEnvelope and pass it through sendMessage. sendMessage either
 * queues the packet on ServiceBridge or hands it to LongRunningService. Incoming packets enter at
 * routeMessage, which records the receive time, answers ack requests and dispatches on the packet
 * type to a handler. Most handlers check the type and payload class and then pass the work to the
 * session manager, the maps, the mailbox or the alert book. Shared counters drive the connection
 * watchdog: pendingPollCount and retryCount grow with unanswered heartbeats and logins, and
 * checkRestartLimit and sendPositionReport restart the service when they pass their limits.
 * processAuthentication runs the post-login sequence once the server answers 'A'.
 */
package app.fields;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lornevex.android.apps.filetransfer.service.FileTransferService;
import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.LongRunningService;
import com.lornevex.android.apps.lifering.OverlayDownloadTask;
import com.lornevex.android.apps.lifering.Whiteboard;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.LogUtil;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallCodec;
import com.lornevex.android.apps.lifering.voicecall.CallMessage;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallSession;
import com.lornevex.android.apps.lifering.voicecall.VoiceCallState;
import com.cyvavia.media.core.api.PlatformType;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.velrolor.osm.util.GeoPoint;

import app.license.AccountStore;
import app.messages.AddressEntry;
import app.messages.ShortString;
import app.messages.AlertEntry;
import app.messages.NamedRef;
import app.messages.ChatItem;
import app.messages.ChatManager;
import app.messages.DBRecord;
import app.messages.DbTable;
import app.messages.FixPosition;
import app.messages.GroupInfo;
import app.messages.GroupManager;
import app.messages.PendingTransfer;
import app.messages.PhoneNumberSubmitter;
import app.messages.SeaSpecificData;
import app.messages.SessionManager;
import app.messages.ShortText;
import app.messages.TrackDetails;
import app.messages.TrackFile;
import app.messages.TrackRecord2;
import app.messages.TrackSpecific;
import app.messages.TruncatedText;
import app.messages.UpperKey;
import app.messages.UserLog;
import com.lornevex.android.apps.lifering.util.DBLocal;
import app.messages.UserProfile;
import app.messages.ListEntry;
import app.messages.BoundedName;
import app.transfer.Kind;
import app.transfer.Transfer;
import app.messages.UserId;
import app.messages.AppVersion;
import app.messages.VesselRecord;
import app.protocol.message.AcknowledgeMessage;
import app.protocol.message.MessageProtocol;
import app.protocol.message.AirAmplifyMessage;
import app.protocol.message.AttachmentMessage;
import app.protocol.message.BaseMessage;
import app.protocol.message.BiometricMessage;
import app.protocol.message.ChatMessage2;
import app.protocol.message.ChatMessage;
import app.protocol.message.CommandMessage;
import app.protocol.message.DBRecordResponseMessage;
import app.protocol.message.DbContentMessage;
import app.protocol.message.DbResponseMessage;
import app.protocol.message.DrawingSegmentMessage;
import app.protocol.message.EchoMessage;
import app.protocol.message.FileTransferMessage;
import app.protocol.message.GroundAmplifyMessage;
import app.protocol.message.GroupAdminMessage;
import app.protocol.message.GroupInviteMessage;
import app.protocol.message.GroupResponse;
import app.protocol.message.GroupMessage;
import app.protocol.message.InfrastructureMessage;
import app.protocol.message.AmplifyMessage;
import app.protocol.message.KeyMgmtMessage;
import app.protocol.message.LoginMessage;
import app.protocol.message.MapMessage;
import app.protocol.message.MapRequest;
import app.protocol.message.MapResponse;
import app.protocol.message.MessageHeader;
import app.protocol.message.NotificationMessage2;
import app.protocol.message.OverlayMessage;
import app.protocol.message.OwnPositionMessage;
import app.protocol.message.Packet;
import app.protocol.message.PointerMessage;
import app.protocol.message.Message2;
import app.protocol.message.SeaAmplifyMessage;
import app.protocol.message.PositionMessage;
import app.protocol.message.SiteAmplifyMessage;
import app.protocol.message.StatisticsMessage;
import app.protocol.message.TextMessage;
import app.protocol.message.TrackAmplifyMessage;
import app.protocol.message.TrackMessage;
import app.protocol.message.TrackReport;
import app.protocol.message.TrackReportMessage;
import app.protocol.message.TrackSpecMessage;
import app.protocol.message.TrackVideoMessage;


/**
 * Several paths reach the processor through LifeRingApplication.getMessageProcessor() rather than
 * this, for example hasTimedOut, sendDrawing's tone, the TALERT re-send and dispatchMessage. State
 * such as lastMessageTime is therefore read from the application's instance, not necessarily from
 * the one running the call.
 */
public class MessageProcessor {
    /**
     * The application singleton is captured once when the processor is built. Every
     * application-level call in this class goes through it or through
     * LifeRingApplication.getInstance().
     */
    private LifeRingApplication application = LifeRingApplication.getInstance();
    private final VoiceCallCodec voiceCallCodec = new VoiceCallCodec();
    /**
     * This counts echoes and 'F' own-position reports sent since the last sign of life.
     * sendHeartbeat and sendOwnPosition increase it. handleEcho, sendPositionReport,
     * processAuthentication and a restart reset it to 0. isRestartNeeded and checkRestartLimit
     * compare it against 3 and 6.
     */
    private int pendingPollCount = 0;
    /**
     * This counts 'J' login reports sent in a row. sendPositionReport lets five of them go out,
     * and the sixth call restarts the service instead of sending. processAuthentication and
     * checkRestartLimit clear it.
     */
    private int retryCount = 0;
    /**
     * The timer fields are static, so every processor instance shares one echo round-trip
     * measurement. startTimer writes them and updateElapsed reads them.
     */
    private static long startTime;
    private static long elapsedMillis;
    private boolean echoInProgress;
    /**
     * This holds the id passed to startTimer. updateElapsed only measures when the id it receives
     * equals this value.
     */
    private static long pendingId;
    private static final String logTag = AppConstants.appTag, simpleName = MessageProcessor.class.getSimpleName();
    /**
     * The counter is static, so message sequence numbers are unique across all processor instances
     * in the process. nextId hands them out starting at 0.
     */
    private static int idCounter = 0;
    public boolean suspended;
    // Cleared once a photo request has been handled (LifeRingApplication.handlePhoto).
    public boolean photoRequested;

    /**
     * The constructor sets tableCount to 7 and clears the echo flag. handleDbResponse uses
     * tableCount as the boundary between existing and new tables, and handleEcho uses the echo
     * flag to run the version check only once.
     */
    public MessageProcessor() {
        FieldParser.currentSeconds();
        echoInProgress = false;
        suspended = false;
        lastMessageTime = 0;
        tableCount = 7;
        new Handler();
        setEchoInProgress(false);
    }

    /**
     * The packet is forwarded to the session manager only when the type is MSG_BIOMETRIC and the
     * payload is a BiometricMessage. Anything else, including null, is dropped without a log
     * entry.
     */
    private void handleBiometric(Packet packet) {
        if (packet != null && packet.getType() == MessageProtocol.MsgType.MSG_BIOMETRIC
                && packet.getPayload() instanceof BiometricMessage) {
            LifeRingApplication.getInstance().getSessionManager().onBiometric(packet);
        }
    }

    /**
     * The reply address for an incoming file is picked in order of preference. First comes the
     * message's first receiving unit if its value is non-blank, then the matched track's address.
     * After that come the own track's address and then the configured owner uid. When all of these
     * fail, an empty ShortText is returned.
     */
    private ShortText resolveAddress(FileTransferMessage fileTransferMessage,
                                      TrackFile requestItem) {
        UpperKey remoteUnitId = null;

        if (fileTransferMessage != null) {
            remoteUnitId = fileTransferMessage.getReceivingUnit(0);
        }

        if (remoteUnitId != null && remoteUnitId.getValue() != null
                && remoteUnitId.getValue().trim().length() > 0) {
            return new ShortText(remoteUnitId.getValue());
        } else if (requestItem != null && requestItem.getAddress() != null) {
            return new ShortText(requestItem.getAddress().getValue());
        } else {
            // The own track is consulted only when neither the message nor requestItem supplied an
            // address. A requestItem with a non-null address wins even over a blank receiving
            // unit.
            TrackFile originUnit = SessionManager.getOwnTrack();

            if (originUnit != null && originUnit.getAddress() != null) {
                return new ShortText(originUnit.getAddress().getValue());
            }

            String preferenceId = LifeRingApplication.getInstance().getSettings().getOwnerUid();

            if (preferenceId != null && preferenceId.trim().length() > 0) {
                return new ShortText(preferenceId);
            }
        }

        // An empty ShortText comes back instead of null, so setHeader in handleFileXfer never
        // receives null from this method.
        return new ShortText("");
    }

    /**
     * The relative path, typically a sender id, is resolved against the transfer directory, and
     * the method refuses anything that lands outside it. For example, "abc/profile" passes, while
     * "../x" or a path that resolves to the directory itself throws IOException. In handleFileXfer
     * that exception makes the whole queue entry get dropped.
     */
    private String localTransferPath(String relativePath) throws IOException {
        File baseDir = AppConstants.xferDir.getCanonicalFile();
        File target = new File(AppConstants.xferDir, relativePath).getCanonicalFile();

        // The separator is appended to the base path so that a sibling directory whose name merely
        // starts with the base name does not pass. A target equal to the base directory also fails
        // this test.
        if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Transfer path outside transfer directory: " + relativePath);
        }

        // The check above uses canonical paths, but the returned string is the plain absolute
        // directory joined with the given relative path as it was passed in.
        return AppConstants.xferDir.getAbsolutePath() + "/" + relativePath;
    }

    /**
     * Overlay downloads are skipped when no server host is known, since the URL is built from it.
     */
    private void requestOverlay(String remoteKey, long fileSize, long revision) {
        if (application.getServerHost() != null) {
            downloadOverlay(AppConstants.overlayDir.getPath(), remoteKey, fileSize, revision);
        }
    }

    /**
     * The method builds the overlay URL from the server host and key and validates the size. It
     * then starts an OverlayDownloadTask with the key, the URL, the size as an Integer and the
     * revision.
     */
    private void downloadOverlay(String cacheDir, String remoteKey, long fileSize, long revision) {
        String urlString = null;

        try {
            urlString = String.format("http://%s/LifeRing/serveroverlay/%s",
                    application.getServerHost(), remoteKey);
        } catch (Exception ex) {
        }

        int fileLength;

        try {
            // The long size is round-tripped through a string into an int. Any size above
            // Integer.MAX_VALUE, such as 3000000000, throws NumberFormatException and the download
            // is abandoned. A size of 0 or less also returns without downloading.
            fileLength = Integer.parseInt("" + Long.valueOf(fileSize));

            if (fileLength <= 0) {
                return;
            }
        } catch (Exception ex) {
            return;
        }

        // A new task is created for each call. Nothing here tracks running downloads, so repeated
        // overlay messages start repeated downloads.
        OverlayDownloadTask downloadTask = new OverlayDownloadTask();

        downloadTask.execute(remoteKey, urlString, Integer.valueOf(fileLength),
                Long.valueOf(revision));
    }

    /**
     * The echo round trip is measured as the server time now minus the time recorded by
     * startTimer, but only for the matching id. For example, a start at 1000 ms and an echo at
     * 3500 ms give 2500. An echo arriving at 12000 ms gives 11000, which is over the 10 s cap and
     * is stored as 0.
     */
    public static void updateElapsed(long requestId) {
        if (requestId == pendingId) {
            elapsedMillis = LifeRingApplication.getInstance().getServerTime() - startTime;

            if (elapsedMillis > 10000L) {
                elapsedMillis = 0;
            }
        }
    }

    /**
     * Despite the parameter name, the value becomes the pending id that updateElapsed must later
     * match. handleEcho passes the echo header's timestamp, so the caller must start the timer
     * with that same value.
     */
    public static void startTimer(long timeoutSeconds) {
        pendingId = timeoutSeconds;
        startTime = LifeRingApplication.getInstance().getServerTime();
        elapsedMillis = 0;
    }

    /**
     * The amplification packet is forwarded to the session manager together with its origin, but
     * only for MSG_INTEL_AMPLIFY packets carrying an AmplifyMessage.
     */
    private void handleIntelAmplify(Packet amplifyPacket, AppConstants.MessageOrigin messageOrigin) {
        if (amplifyPacket != null && amplifyPacket.getType() ==
                MessageProtocol.MsgType.MSG_INTEL_AMPLIFY
                && amplifyPacket.getPayload() instanceof AmplifyMessage) {
            LifeRingApplication.getInstance().getSessionManager().onIntelAmplify(amplifyPacket, messageOrigin);
        }
    }

    /**
     * The packet is forwarded only for the site type with a SiteAmplifyMessage payload; other
     * packets are ignored.
     */
    private void handleSiteAmplify(Packet amplifyPacket, AppConstants.MessageOrigin messageOrigin) {
        if (amplifyPacket != null && amplifyPacket.getType() ==
                MessageProtocol.MsgType.MSG_SITE_AMPLIFY
                && amplifyPacket.getPayload() instanceof SiteAmplifyMessage) {
            LifeRingApplication.getInstance().getSessionManager().onSiteAmplify(amplifyPacket, messageOrigin);
        }
    }

    /**
     * The method drains the application's inbound queue onto the link, removing each entry only
     * after sendData returns. An entry whose send throws stays queued for the next flush.
     * handleEcho calls this after each echo, so a live server answer is what releases queued data.
     */
    private void flushInboundQueue() {
        try {
            if (application.getInboundQueue() != null && application.getInboundQueue().size() > 0) {
                // The queue object is locked while it is iterated and trimmed, so other code that
                // synchronizes on the same queue cannot change it mid-loop.
                synchronized (application.getInboundQueue()) {
                    Iterator queueIterator = application.getInboundQueue().iterator();

                    while (queueIterator.hasNext()) {
                        try {
                            LongRunningService.sendData((byte[]) queueIterator.next());
                            queueIterator.remove();
                        } catch (Exception ex) {
                        }
                    }
                }

                // After a non-empty flush, pending file transfers are restarted by broadcast. An
                // empty inbound queue skips this step.
                if (LifeRingApplication.getInstance().getFileTransferQueue().getPendingCount() > 0) {
                    LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_START"));
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * This works like flushInboundQueue but on the outbound queue and without the size check.
     * processAuthentication calls it in hub mode, and the transfer broadcast goes out whenever
     * transfers are pending, even if nothing was queued.
     */
    private void flushOutboundQueue() {
        try {
            synchronized (application.getOutboundQueue()) {
                Iterator queueIterator = application.getOutboundQueue().iterator();

                while (queueIterator.hasNext()) {
                    try {
                        LongRunningService.sendData((byte[]) queueIterator.next());
                        queueIterator.remove();
                    } catch (Exception ex) {
                    }
                }
            }

            // The transfer service is nudged here because queued data has just been released; the
            // outer catch swallows any failure, including a missing queue.
            if (LifeRingApplication.getInstance().getFileTransferQueue().getPendingCount() > 0) {
                LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_XFER_START"));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The method returns the last round-trip time in milliseconds computed by updateElapsed. It is
     * 0 before any measurement, after startTimer, or when the measurement exceeded 10 s.
     */
    public static long getElapsed() {
        return elapsedMillis;
    }

    /**
     * The value before the increment is returned, so the first call yields 0, then 1, and so on.
     * buildEnvelope consumes one id per message header.
     */
    public static int nextId() {
        ++idCounter;
        return idCounter - 1;
    }

    /**
     * The connection is torn down and the long-running service is asked to start again. Login
     * state 1 and connection state 0 make isConnected false until processAuthentication sets them
     * back to 0 and 2.
     */
    private void restartService() {
        application.setLoginState(1);
        application.setConnectionState(0);
        // The running service is closed first and any active file transfer service is stopped.
        // This happens before the start broadcast so the new service does not overlap the old one.
        if (LongRunningService.isRunning()) {
            LongRunningService.requestClose();
            if (FileTransferService.getInstance() != null) {
                if (FileTransferService.getInstance().isActive()) {
                    FileTransferService.getInstance().setActive(false);
                }
            }
        }
        // The restart itself is requested by broadcast, and the broadcast is sent whether or not
        // the service was running.
        application.sendBroadcast(new Intent("com.lornevex.android.private.START_LONG_RUNNING_SERVICE"));
    }

    /**
     * This is the index at which handleDbResponse creates a new DbTable. Lower sequences reuse
     * entries of DbTable.TABLES.
     */
    int tableCount;
    /**
     * This holds the wall-clock time of the last packet accepted by routeMessage. It stays 0 until
     * a packet arrives, and hasTimedOut treats 0 as never timed out.
     */
    private long lastMessageTime;
    /**
     * This records the server time of the last own position actually built for sending.
     */
    private long lastPositionTime = 0L;
    /**
     * This counts the restarts triggered by checkRestartLimit, as reported by getServiceRestarts.
     * The 'J' retry restart in sendPositionReport does not add to it.
     */
    private long totalRestarts = 0L;

    /**
     * sendMessage uses this string as the packet target when neither a target key nor a target
     * address is given.
     */
    public String wildcardAddress() {
        String result = "*.*.*.*";
        return result;
    }

    // Turns a string of three-digit groups into a dotted address.
    public String formatAddress(String sourceHex) {
        String result = "";
        // Each group of three characters becomes one dotted segment, and leftover characters are
        // dropped. For example, "aaabbbcccddd" gives "aaa.bbb.ccc.ddd", and a 14-character input
        // still gives four segments. Inputs shorter than three characters give "".
        for (int octetIndex = 0; octetIndex < sourceHex.length() / 3; octetIndex++) {
            if (octetIndex != (sourceHex.length() / 3) - 1)
                result += "" + sourceHex.substring(octetIndex * 3, (octetIndex + 1) * 3) + ".";
            else
                result += "" + sourceHex.substring(octetIndex * 3, (octetIndex + 1) * 3);
        }
        return result;
    }

    /**
     * Whether the licence is of a public type; without a licence the header is not public.
     */
    private boolean isPublicLicense() {
        AccountStore licence = application.getLicense();
        return licence != null && licence.getType().toLowerCase().contains("public");
    }

    /**
     * Passing unitNumber -1 returns the demo list, which is empty unless contactCount is also -1.
     * Any other unitNumber yields one entry describing this device: the owner address, the local
     * network address, and the licence key and name, with placeholder values when there is no
     * licence.
     */
    public List<PhoneNumberSubmitter> buildContacts(int unitNumber, int contactCount) {
        List<PhoneNumberSubmitter> contactList = new ArrayList<PhoneNumberSubmitter>();
        PhoneNumberSubmitter contactEntry = null;

        if (unitNumber == -1) {
            if (contactCount == -1) {
                contactEntry = new PhoneNumberSubmitter();
                contactEntry.setPhoneNumber("5550002222");
                contactEntry.setAddress("192.168.0.2");
                contactEntry.setActive('Y');
                contactEntry.setName("DEMO");
                AccountStore msKey = application.getLicense();

                if (msKey != null) {
                    contactEntry.setLicenseKey(msKey.getKey());
                } else {
                    contactEntry.setLicenseKey("YOUR_LICENSE_KEY");
                }
                contactList.add(contactEntry);
                contactEntry = new PhoneNumberSubmitter();
                contactEntry.setPhoneNumber("5550003333");
                contactEntry.setAddress("192.168.0.3");
                contactEntry.setActive('Y');
                contactEntry.setName("DEMO");
                msKey = application.getLicense();
                if (msKey != null) {
                    contactEntry.setLicenseKey(msKey.getKey());
                } else {
                    contactEntry.setLicenseKey("YOUR_LICENSE_KEY");
                }
            }

            return contactList;
        }

        contactEntry = new PhoneNumberSubmitter();
        contactEntry.setOwner(application.getSettings().getOwnAddress());

        String wifiAddress = LongRunningService.getLocalAddress();
        // A fixed fallback address stands in when the service reports no local address, so the
        // entry never carries an empty address.
        if (wifiAddress == null || wifiAddress.length() <= 0) {
            wifiAddress = "192.168.0.1";
        }
        contactEntry.setAddress(wifiAddress);
        contactEntry.setActive('Y');
        AccountStore msKey = application.getLicense();

        if (msKey != null) {
            contactEntry.setLicenseKey(msKey.getKey());
            contactEntry.setName(msKey.getName());
        } else {
            contactEntry.setLicenseKey("YOUR_LICENSE_KEY");
            contactEntry.setName("DEMO");
        }

        contactList.add(contactEntry);

        return contactList;
    }

    /**
     * This is the shorthand for an envelope stamped with the device's own address as source.
     */
    public MessageHeader buildEnvelope(boolean encoded) {
        return buildEnvelope(encoded, null);
    }

    /**
     * Every outgoing message gets its header here. Both times come from the server clock, the
     * source is the override when non-empty or the own address otherwise, and the sequence is a
     * fresh nextId value. The encoded flag selects the public-header form chosen by each caller.
     */
    public MessageHeader buildEnvelope(boolean encoded, String overrideSource) {
        MessageHeader envelope = new MessageHeader();

        envelope.setTime(LifeRingApplication.getInstance().getServerTime());
        envelope.setSentTime(envelope.getTime());
        envelope.setSource(overrideSource == null || overrideSource.length() <= 0
                ? LifeRingApplication.getInstance().getSettings().getOwnAddress().getValue()
                : overrideSource);
        envelope.setSequence(nextId());
        envelope.setEncoded(encoded);

        return envelope;
    }

    /**
     * The method sends a LoginMessage carrying pollCode. 'J' is the login request that
     * handleNetUsers sends on '.' or 'I', and that request also carries this device's contact
     * entry. The connection state is set to 1, and the send tone plays when enabled.
     */
    public void sendPositionReport(char pollCode) {
        try {
            String transportLabel = application.getSettings().getTransportLabel();

            boolean skipTransport = false;

            // Nothing is sent on the BROADCAST transport, in listen-only mode, or for a DISTRESS
            // LITE user with no groups. In these cases the poll and retry counters are left
            // unchanged.
            if ((transportLabel != null &&
                    transportLabel.equals(AppConstants.NetworkRole.BROADCAST.name().trim()))
                    || (application.isListenOnly())
                    || (application.getSettings().getFlavor() == AppConstants.AppFlavor.DISTRESS
                    && application.getSettings().getRole() == AppConstants.UserRole.LITE
                    && (application.getGroups() == null
                    || application.getGroups().getCount() == 0))) {
                skipTransport = true;
            }

            if (skipTransport) {
                return;
            }

            // Any login report counts as activity, so the heartbeat counter is cleared before the
            // retry check.
            pendingPollCount = 0;

            // Repeated 'J' requests are limited. With retryCount at 0 the first five calls send
            // and bring it to 5. The sixth call restarts the service, resets the count and returns
            // without sending.
            if (pollCode == 'J') {
                if (retryCount > 4) {
                    restartService();
                    retryCount = 0;
                    return;
                } else {
                    ++retryCount;
                }
            }

            LoginMessage infoMessage = new LoginMessage();

            infoMessage.setHeader(buildEnvelope(false));
            infoMessage.setRequestType(pollCode);
            infoMessage.setSequence(0);
            infoMessage.setSession(1);
            application.setConnectionState(1);

            String wifiAddress = LongRunningService.getLocalAddress();
            if (wifiAddress == null || wifiAddress.length() <= 0) {
                wifiAddress = "192.168.0.1";
            }
            infoMessage.setAddress(wifiAddress);

            if (pollCode == 'J') {
                infoMessage.setContacts(buildContacts(0, 0));
            }

            sendMessage(infoMessage);

            if (LifeRingApplication.getInstance().getSettings().isSendToneEnabled()) {
                LifeRingApplication.getInstance().playSendTone();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The method sends this device's position as an OwnPositionMessage and then updates range,
     * broadcasts and follow-up spec messages. messageType 'F' marks a polled report, which stamps
     * the track time and counts toward the watchdog. Nothing is sent unless the app allows it, the
     * own track exists, the bridge is inactive and the link is logged in and connected.
     */
    public void sendOwnPosition(char messageType, UpperKey targetId) {
        if (LifeRingApplication.getInstance().shouldSendOwnPosition() == false) {
            if (application.getSettings().isAtLeast(AppConstants.LogLevel2.DEBUG)) {
                LogUtil.info(logTag, "failed shouldSendOwnPos - no ownPos sent");
            }

            return;
        }

        // The attempt time is recorded before the remaining checks, so it advances even when a
        // later guard returns without sending.
        application.setLastOwnPositionTime(application.getServerTime());
        TrackFile ownPosition = SessionManager.getOwnTrack();

        if (ownPosition == null || !ownPosition.isOwn()) {
            return;
        }

        // With ServiceBridge active, own positions are not produced here at all.
        if (ServiceBridge.isActive()) {
            return;
        }

        // This is the same condition isConnected uses on the local path: login state 0 and
        // connection state 2.
        if ((application.getLoginState() == 0)
                && (application.getConnectionState() == 2)) {
            lastPositionTime = LifeRingApplication.getInstance().getServerTime();
            // Checking the limit here lets a run of unanswered reports restart the service. The
            // report is still built and sent after a restart, because the return value is not
            // used.
            checkRestartLimit();

            // Only 'F' reports stamp the track and its history with the send time. Only these
            // count toward pendingPollCount, and then only when not listen-only.
            if (messageType == 'F') {
                ownPosition.setUpdateTime(lastPositionTime);
                ownPosition.getHistory().setTime(lastPositionTime);

                if (!application.isListenOnly()) {
                    ++pendingPollCount;
                }
            }

            OwnPositionMessage ownPositionMessage = new OwnPositionMessage();

            ownPositionMessage.setHeader(buildEnvelope(isPublicLicense()));

            NumberFormat.getInstance(Locale.US).format(ownPosition.getLatitude());
            // Latitude, longitude, altitude and speed are rounded to five decimals by formatting
            // with the application locale and parsing back. For example, 12.3456789 becomes
            // 12.34568.
            double latitude = Double.parseDouble(String.format(application.getLocale(), "%.05f", ownPosition.getLatitude()));
            double longitude = Double.parseDouble(String.format(application.getLocale(),
                    "%.05f", ownPosition.getLongitude()));
            double altitude = Double.parseDouble(String.format(application.getLocale(), "%.05f", ownPosition.getAltitude()));
            double speed = Double.parseDouble(String.format(application.getLocale(),
                    "%.05f", application.getMovementTracker().getSpeedEstimate(ownPosition)));

            ownPositionMessage.setLatitude(latitude);
            ownPositionMessage.setLongitude(longitude);
            ownPositionMessage.setHeading(ownPosition.getCourse());
            ownPositionMessage.setTimestamp(ownPosition.getDetails().getFix().getTime());
            ownPositionMessage.setReportInterval((long) application.getSettings().getReportInterval());
            ownPosition.setDeviceStatus(LifeRingApplication.getInstance().getDeviceStatus());
            ownPositionMessage.setStatusFromChar(ownPosition.getStatus());
            ownPositionMessage.setEmergency(ownPosition.getStatus() == 'E');
            ownPositionMessage.setSpeed(speed);
            ownPositionMessage.setAltitude(altitude);
            ownPositionMessage.setAffiliation(ownPosition.getDetails().getSpecific().getAffiliation());
            // The reported track count is one less than the session manager's count.
            ownPositionMessage.setTrackCount((long) (LifeRingApplication.getInstance().getSessionManager().getTrackCount() - 1));
            ownPositionMessage.setCategory(ownPosition.getDetails().getSpecific().getCategory());
            ownPositionMessage.setReportType(messageType);
            // A network-sourced location is always reported as SYNC; otherwise the track's own
            // sync status is sent.
            ownPositionMessage.setSyncStatus(LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.NETWORK
                    ? AppConstants.SourceStatus.SYNC
                    : ownPosition.getSyncStatus(),
                    true);
            ownPositionMessage.setFixQuality(ownPosition.getFixQuality());
            ownPositionMessage.setVelocity(ownPosition.getVelocity());
            ownPositionMessage.setSubType(ownPosition.getDetails().getSpecific().getSubType());
            ownPositionMessage.setSymbol(ownPosition.getSymbol());
            ownPositionMessage.setPositionFormat(application.getSettings().getPositionFormat());
            ownPositionMessage.setLabel(ownPosition.getLabel());
            // The wire form carries the unit's id, call sign and a comment; none may be left unset.
            ownPositionMessage.setIdentifier(ownPosition.getKey().getValue());
            ownPositionMessage.setCallSignText(application.getCallSign());
            ownPositionMessage.setComment(new app.messages.TruncatedText2(""));
            ownPositionMessage.setPitch(ownPosition.getPitch());
            ownPositionMessage.setRoll(ownPosition.getRoll());
            ownPositionMessage.setYaw(ownPosition.getYaw());
            ownPositionMessage.setMode(ownPosition.getMode());
            ownPositionMessage.setBatteryLevel(ownPosition.getBatteryLevel());

            // The fallback here is a loopback address, unlike the fallback in buildContacts and
            // sendPositionReport.
            String wifiAddress = LongRunningService.getLocalAddress();

            if (wifiAddress == null || wifiAddress.length() <= 0) {
                wifiAddress = "127.0.0.1";
            }

            ownPositionMessage.setAddress(wifiAddress);
            ownPositionMessage.setSourceCode('H');
            ownPositionMessage.setTargetType(ownPosition.getDetails().getSpecific().getTrackType());
            ownPosition.setOrientation((int) LifeRingApplication.getInstance().getSettings().getHeading());
            ownPositionMessage.setOrientation(ownPosition.getOrientation());

            // The message goes to the given target, or to the wildcard address when targetId is
            // null, as in processAuthentication's 'L' report.
            sendWithDefaults(ownPositionMessage, targetId);

            if (application.getSettings().isAtLeast(AppConstants.LogLevel2.DEBUG)) {
                UserLog priority = LifeRingApplication.getInstance().getDataManager();

                priority.logEntryToLevel('N', logTag, "***OwnPos sent -- " +
                        LongRunningService.getPendingWrites() + " msgs in the outgoing queue : " + LifeRingApplication.getInstance().getReceiveQueue().size() +
                        " msgs in the incoming queue", UserLog.LEVEL_THREE);
                application.debugLog.append(priority.getEntry(
                        priority.getCount(UserLog.LEVEL_THREE) - 1, UserLog.LEVEL_THREE).getText()
                        + "\n");
            }

            // The range filter is refreshed after each report when a positive range is set.
            if (LifeRingApplication.getInstance().getRange() > 0.0) {
                application.getSessionManager().refreshRange();
            }

            // In hub mode the own track is rebroadcast to all after every report. Otherwise it is
            // rebroadcast only when more than AppConstants.ownPositionInterval milliseconds have
            // passed since the last broadcast, and the time is stamped then.
            if (application.isHubMode()) {
                LifeRingApplication.getInstance().getSessionManager().broadcastTrack(ownPosition, new UpperKey("*"));
            } else {
                long currentMillis = System.currentTimeMillis();

                if ((currentMillis - application.getLastBroadcastTime()) >
                        AppConstants.ownPositionInterval) {
                    LifeRingApplication.getInstance().getSessionManager().broadcastTrack(ownPosition, new UpperKey("*"));
                    application.setLastBroadcastTime(currentMillis);
                }
            }

            // AISI admins with a non-empty AISI value and DISTRESS responders with a pair also
            // send a spec message to all. The JU check below is independent, so two spec messages
            // can go out in one call.
            if ((application.getSettings().getFlavor() == AppConstants.AppFlavor.AISI) && (application.getSettings().getRole() == AppConstants.UserRole.ADMIN)) {
                ownPosition = SessionManager.getOwnTrack();

                if (ownPosition != null) {
                    if (!ownPosition.getDetails().getAisi().equals("")) {
                        sendDlSpec(ownPosition, new UpperKey("*"));
                    }
                }
            } else if ((application.getSettings().getFlavor() == AppConstants.AppFlavor.DISTRESS) && (application
                    .getSettings().getRole() == AppConstants.UserRole.RESPONDER)) {
                ownPosition = SessionManager.getOwnTrack();

                if (ownPosition != null) {
                    if (ownPosition.getDetails().getPair() != null) {
                        sendDlSpec(ownPosition, new UpperKey("*"));
                    }
                }
            }

            if (application.getSettings().getJuConfig() > 0) {
                sendDlSpec(SessionManager.getOwnTrack(), new UpperKey("*"));
            }

            // With auto refresh on, the application is told that a report was sent, after every
            // other step.
            if (application.getSettings().isAutoRefresh()) {
                application.onOwnPositionSent();
            }
        }
    }

    /**
     * The method sends a StatisticsMessage of the given type, filled by collectStatistics. It is
     * skipped in hub mode, on the BROADCAST transport and when listen-only. handleEcho sends type
     * 3 after each echo.
     */
    public void sendStatus(int messageCode) {
        try {
            boolean skipTransport = application.isHubMode();

            if (!skipTransport) {
                String transportLabel = application.getSettings().getTransportLabel();

                skipTransport = (transportLabel != null) ? transportLabel.equals
                        (AppConstants.NetworkRole.BROADCAST.name()
                                .trim())
                        : false;
            }

            if (skipTransport) {
                return;
            }

            skipTransport = application.isListenOnly();

            if (!skipTransport) {
                StatisticsMessage statusMessage = new StatisticsMessage();

                statusMessage.setHeader(buildEnvelope(false));
                statusMessage.setStatisticsType(messageCode);
                statusMessage.collectStatistics();

                sendMessage(statusMessage);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The method sends a group administration request. Actions 0 and 6 go out even without the
     * group_management feature; processAuthentication uses action 0 for its first group sync.
     * Every action is suppressed on the BROADCAST transport or when listen-only, and null target
     * and status become empty strings.
     */
    public void sendGroupAdmin(int adminAction, int targetGroupId, int memberOffset,
                                UpperKey targetId,
                                String statusMessage) {
        if ((adminAction != 0)
                && (adminAction != 6)) {
            if (!application.hasFeature("group_management"))
                return;
        }
        try {
            boolean skipTransport = false;
            String transportLabel = application.getSettings().getTransportLabel();

            skipTransport = (transportLabel != null) ? transportLabel.equals
                    (AppConstants.NetworkRole.BROADCAST.name()
                            .trim())
                    : false;

            if (skipTransport) {
                return;
            }

            skipTransport = application.isListenOnly();

            if (skipTransport) {
                return;
            }

            GroupAdminMessage adminMessage = new GroupAdminMessage();

            adminMessage.setHeader(buildEnvelope(false));
            adminMessage.setAction(adminAction);
            adminMessage.setGroupId(targetGroupId);
            adminMessage.setMemberOffset(memberOffset);

            if (targetId != null) {
                adminMessage.setTarget(targetId);
            } else {
                adminMessage.setTargetName("");
            }

            if (statusMessage != null) {
                adminMessage.setStatus(statusMessage);
            } else {
                adminMessage.setStatus("");
            }

            sendMessage(adminMessage);
        } catch (Exception ex) {
        }
    }

    /**
     * The method sends one whiteboard shape. The colour channels go into thickness, line style and
     * brightness, and the shape's class picks the type: 1 line, 2 circle, 3 square and 4 text
     * label. A shape of any other class keeps the message's default type. Drawing numbers of 0 or
     * less and a null segment are rejected with a debug log.
     */
    public void sendDrawingSegment(int drawingId,
                                   Whiteboard.WhiteboardObject drawingSegment, UpperKey targetId) {
        if ((drawingId <= 0) || (drawingSegment == null)) {
            LogUtil.debug(logTag,
                    String.format(
                            "%s - Invalid drawing segment message - drawing number invalid or segment/drawing was null",
                            simpleName));
            return;
        }

        DrawingSegmentMessage segmentMessage = new DrawingSegmentMessage();

        segmentMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
        segmentMessage.setDrawingNumber(drawingId);
        // The header slots carry what a receiver passes to the shape's constructor: colour in
        // thickness/line style/brightness, position in origin x/y, scale in zoom, mode in
        // opacity and the drawing layer in the owner id.
        segmentMessage.setThickness(drawingSegment.red);
        segmentMessage.setLineStyle(drawingSegment.green);
        segmentMessage.setBrightness(drawingSegment.blue);
        segmentMessage.setText(drawingSegment.objectCode);
        segmentMessage.setOriginX(drawingSegment.lat);
        segmentMessage.setOriginY(drawingSegment.lon);
        segmentMessage.setOpacity(drawingSegment.mode);
        segmentMessage.setPayload(drawingSegment);
        segmentMessage.setZoom(drawingSegment.scale);

        if (drawingSegment instanceof Whiteboard.GeoLineObject) {
            segmentMessage.setType(1);
        } else if (drawingSegment instanceof Whiteboard.CircleObject) {
            segmentMessage.setType(2);
        } else if (drawingSegment instanceof Whiteboard.SquareObject) {
            segmentMessage.setType(3);
        } else if (drawingSegment instanceof Whiteboard.TextLabelObject) {
            segmentMessage.setType(4);
        }

        segmentMessage.setOwnerId(application.getDrawingLayer());
        sendWithDefaults(segmentMessage, targetId);
    }

    /**
     * A freehand segment is sent with its points taken from the path and the point count derived
     * from that list. The pixel scale is put in the zoom slot.
     */
    public void sendDrawingSegmentFromPoint(int drawingId,
                                             Whiteboard.DrawSegment geoDrawSegment,
                                             Whiteboard.DrawPath geoDrawPath, UpperKey targetId) {
        if ((drawingId <= 0) || (geoDrawSegment == null || geoDrawPath == null)) {
            LogUtil.debug(logTag,
                    String.format(
                            "%s - Invalid drawing segment message - drawing number invalid "
                                    + "or segment/drawing was null",
                            simpleName));
            return;
        }

        LogUtil.debug(logTag, String.format(
                "%s - Creating drawing segment message for drawing number [%d]", simpleName,
                Integer.valueOf(drawingId)));

        DrawingSegmentMessage segmentMessage = new DrawingSegmentMessage();

        segmentMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
        segmentMessage.setDrawingNumber(drawingId);
        segmentMessage.setThickness(geoDrawSegment.red);
        segmentMessage.setLineStyle(geoDrawSegment.green);
        segmentMessage.setBrightness(geoDrawSegment.blue);
        segmentMessage.setOriginX(geoDrawSegment.lat);
        segmentMessage.setOriginY(geoDrawSegment.lon);
        segmentMessage.setZoom(geoDrawSegment.degreesPerPixel);
        segmentMessage.setOpacity(geoDrawSegment.opacity);
        // A freehand segment (type 0) carries its points.
        segmentMessage.setType(0);
        // The point count is read back from the stored list, so it always matches the points
        // actually sent.
        segmentMessage.setPoints(geoDrawPath.getCoordsOf(geoDrawSegment));
        segmentMessage.setPointCount(segmentMessage.getPoints().size());
        segmentMessage.setOwnerId(application.getDrawingLayer());
        sendWithDefaults(segmentMessage, targetId);
    }

    /**
     * An already built segment message is re-sent under a fresh header and the current drawing
     * layer. The send tone plays only for a directed send, not for a broadcast.
     */
    public void sendDrawing(int drawingId, DrawingSegmentMessage segmentMessage,
                             UpperKey targetId) {
        if ((drawingId <= 0) || (segmentMessage == null)) {
            LogUtil.debug(logTag,
                    String.format(
                            "%s - Invalid drawing segment message - drawing number invalid "
                                    + "or segment/drawing was null",
                            simpleName));
            return;
        }

        segmentMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
        segmentMessage.setOwnerId(application.getDrawingLayer());
        sendWithDefaults(segmentMessage, targetId);

        if (targetId != null) {
            if (application.getSettings().isSendToneEnabled()) {
                application.playSendTone();
            }
        }
    }

    /**
     * The method wraps a code and poster address into an AlertEntry and sends it like any other
     * alert.
     */
    public void sendAlertCode(String remoteFingerprint, int alertCode,
                               String postedBy) {
        AlertEntry alertEntry = new AlertEntry();

        alertEntry.setCode(alertCode);
        alertEntry.setAddress(postedBy);
        sendAlert(remoteFingerprint, alertEntry);
    }

    /**
     * A chat alert is recorded locally only: a recipient packet joins the chat list, the chat
     * alert is raised and the pending and dirty flags are set. Nothing is sent here; null
     * fingerprints and ids of 0 or less are ignored.
     */
    public void sendChatAlert(String remoteFingerprint, long messageId) {
        if ((remoteFingerprint == null) || (messageId <= 0)) {
            return;
        }

        ChatMessage chatMessage = new ChatMessage();
        LifeRingApplication.getInstance().getChatManager().addChatItem(chatMessage.buildRecipientPacket(remoteFingerprint, messageId));
        LifeRingApplication.getInstance().raiseAlert(AppConstants.AlertType.CHAT_ALERT, true);
        LifeRingMain.setChatPending(true);
        markDirty();
    }

    /**
     * The alert overloads all converge on the three-argument sendAlert. The variants without a
     * flag pass packageForRemote as true.
     */
    public void sendAlert(String targetId, AlertEntry alertEntry) {
        sendAlert(targetId, alertEntry, true);
    }

    public void send(String targetId, AlertEntry alertEntry) {
        sendAlert(targetId, alertEntry);
    }

    public void send(String targetId, AlertEntry alertEntry, boolean packageForRemote) {
        sendAlert(targetId, alertEntry, packageForRemote);
    }

    public void sendAlert(String remoteFingerprint, int alertCode, String postedBy) {
        sendAlertCode(remoteFingerprint, alertCode, postedBy);
    }

    /** The chat screen sends its typed text here; the line joins the chat list. */
    public void sendTo(String chatText) {
        sendChatText(chatText);
    }

    /**
     * Sends the named command (such as ERASEDWG) with its number to the target, or with the
     * default recipients when the target is null.
     */
    public void sendCommand(String commandName, int number, UpperKey targetId) {
        CommandMessage commandMessage = new CommandMessage();
        commandMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
        commandMessage.setCaller(commandName);
        commandMessage.setNumber(number);
        sendWithDefaults(commandMessage, targetId);
    }

    public UpperKey getUpperKey(String value) {
        return new UpperKey(value);
    }

    public int nextMessageId(boolean ignored) {
        return nextId();
    }

    /** Marks the link down (connection state 0) or up (state 2, as after authentication). */
    public void setConnected(boolean connected) {
        application.setConnectionState(connected ? 2 : 0);
    }

    /**
     * The method sends an alert as a CommandMessage copied from the entry's command. The targetId
     * argument becomes the command name, as in "TALERT", and the message is addressed to the
     * entry's target. Null or empty names and a null entry send nothing.
     */
    public void sendAlert(String targetId, AlertEntry alertEntry,
                          boolean packageForRemote) {
        if (targetId == null || targetId.length() <= 0) {
            return;
        }

        if (alertEntry == null) {
            return;
        }

        CommandMessage alertMessage = new CommandMessage();

        alertMessage.copyFrom(alertEntry.getCommand());
        alertMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
        String postedBy = alertEntry.getTarget();
        alertMessage.setCaller(targetId);

        // A TALERT packaged for remote use with no contact number is also logged in the alert book
        // as "Sent".
        if (targetId.equals("TALERT") && packageForRemote) {
            String contactNumber = alertEntry.getContactNumber();

            if (contactNumber == null || contactNumber.length() == 0
                    || (alertEntry.getAction().equals("CANCEL") && contactNumber.length() <= 0)) {
                LifeRingApplication.getInstance().getAlertBook().addAlertRecord(new NamedRef(alertEntry, "Sent"));
            }
        }

        // A null entry target becomes a key with a null value, and sendMessage then falls back to
        // the wildcard address.
        sendWithDefaults(alertMessage, new UpperKey(postedBy));
    }

    /**
     * The method sends a ChatMessage when the chat feature is present. When asked, it also adds
     * the line to the chat list under the own track's address and name, using the packet's
     * timestamp. The own track must exist in that case.
     */
    public void sendChatMessage(String chatMessage, boolean addToChatManager) {
        if (!application.hasFeature("chat")) {
            return;
        }

        ChatMessage chatPacket = new ChatMessage();

        chatPacket.setHeader(buildEnvelope(
                isPublicLicense()));
        chatPacket.setPayloadText(chatMessage);
        chatPacket.setTextLength(chatMessage.length());
        TrackFile self = SessionManager.getOwnTrack();

        if (addToChatManager) {
            LifeRingApplication.getInstance().getChatManager().addChatMessage(self.getAddress().getValue(),
                    self.getIdentity().getName(),
                    chatMessage, true,
                    chatPacket.getTimestamp());
        }

        sendMessage(chatPacket);
    }

    /**
     * Every routed packet passes through here before dispatch. A payload that requests an ack gets
     * an AcknowledgeMessage with its message id. The payload is cast to BaseMessage, so a foreign
     * payload type throws into routeMessage's catch.
     */
    public void handleAckRequest(Packet packet) {
        if (packet != null) {
            BaseMessage ackCarrier = (BaseMessage) packet.getPayload();

            if (ackCarrier != null && ackCarrier.isAckRequested()) {
                sendAck(ackCarrier.getMessageId());
            }
        }
    }

    /**
     * The air amplification is forwarded to the session manager together with its origin.
     */
    public void handleAirAmplify(Packet amplifyPacket, AppConstants.MessageOrigin messageOrigin) {
        if (amplifyPacket != null
                && amplifyPacket.getType() == MessageProtocol.MsgType.MSG_AIR_AMPLIFY
                && amplifyPacket.getPayload() instanceof AirAmplifyMessage) {
            LifeRingApplication.getInstance().getSessionManager().onAirAmplify(amplifyPacket, messageOrigin);
        }
    }

    /**
     * An incoming file transfer notice is added to the mailbox with the given type. The mailbox
     * update is then broadcast, and the mail-pending and dirty flags are set; other packets are
     * only logged.
     */
    public void handleFileTransfer(Packet filePacket, MessageProtocol.MsgType msgType) {
        if (filePacket != null
                && filePacket.getType() == MessageProtocol.MsgType.MSG_FILEXFER
                && filePacket.getPayload() instanceof FileTransferMessage) {
            Log.d(logTag, String.format("%s - processing message type [%s]", simpleName,
                    filePacket.getType()));
            application.getMessageSender().addIncomingMessage((FileTransferMessage) filePacket.getPayload(), msgType);
            LifeRingApplication.getInstance().sendBroadcast(new Intent(
                    "com.lornevex.android.private.ACTION_MAILBOX_UPDATED"));
            LifeRingMain.setMailPending(true);
            markDirty();
        } else {
            Log.d(logTag, String.format(
                    "%s - processFreeTextMessage - invalid message or type", simpleName));
        }
    }

    public void sendMessage(Message2 message) {
        this.sendMessage(message, null, true, null);
    }

    /**
     * The method checks the type and class and forwards the own-position report to the session
     * manager. Any exception there is printed and swallowed, so one bad report does not stop
     * routing.
     */
    public void handleOwnPosition(Message2 message,
                                  AppConstants.MessageOrigin messageOrigin) {
        try {
            if (message != null && message.getCode() == MessageProtocol.MsgType.MSG_OWN_POSITION
                    && message instanceof OwnPositionMessage) {
                TrackFile trackFile = LifeRingApplication.getInstance().getSessionManager()
                        .findTrack(((OwnPositionMessage) message).getSender());
                if (trackFile != null && trackFile.getLatitude() == ((OwnPositionMessage) message).getLatitude()) {
                    double trackLongitude = trackFile.getLongitude();
                    double messageLongitude = ((OwnPositionMessage) message).getLongitude();
                    int comparison = trackLongitude > messageLongitude ? 1 : trackLongitude == messageLongitude ? 0 : -1;
                }
                LifeRingApplication.getInstance().getSessionManager().onOwnPosition(message, messageOrigin);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendMessage(Message2 message, String targetId) {
        this.sendMessage(message, null, true, targetId);
    }

    /**
     * Tracked messages are recorded in the outbox under the resolved target, so later acks can be
     * matched through isAcknowledged.
     */
    public void dispatchMessage(Message2 message, UpperKey targetId) {
        LifeRingApplication.getInstance().getOutbox().addEntry(message,
                targetId.getValue(), new ShortString(targetId.getValue()));
    }

    public void sendMessage(Message2 message, UpperKey targetId,
                            boolean packageForRemote) {
        this.sendMessage(message, targetId, packageForRemote, null);
    }

    /**
     * This is the single exit for outgoing messages; every other send method ends here. Known
     * types go out binary when binary is enabled, and everything else goes out as text. The target
     * is targetId if non-empty, else targetAddress, else the wildcard. Tracked headers are
     * recorded in the outbox after sending.
     */
    public void sendMessage(Message2 message, UpperKey targetId,
                            boolean packageForRemote, String targetAddress) {
        // A transport named NONE, in any case, drops every message before any encoding or outbox
        // entry.
        if (application.getSettings().getTransport().equalsIgnoreCase("NONE")) {
            return;
        }

        int payload_type;
        MessageProtocol.MessageEncoding messageType;

        if (application.getSettings().isBinaryEnabled() && isKnownMessageType(message.getCode())) {
            payload_type = MessageProtocol.PayloadType.BINARY_PAYLOAD.ordinal();
            messageType = MessageProtocol.MessageEncoding.AGIS_BINARY_MESSAGE;
        } else {
            payload_type = MessageProtocol.PayloadType.TEXT_PAYLOAD.ordinal();
            messageType = MessageProtocol.MessageEncoding.AGIS_TEXT_MESSAGE;
        }

        // The service id sent with the packet is the ordinal of the chosen encoding.
        int service_id = messageType.ordinal();
        Packet outPacket = new Packet(payload_type, message);
        String packetTarget;

        if ((targetId != null) && (targetId.getValue() != null)
                && (targetId.getValue().length() > 0)) {
            packetTarget = targetId.getValue();
        } else if (targetAddress != null && targetAddress.length() > 0) {
            packetTarget = targetAddress;
        } else {
            packetTarget = wildcardAddress();
        }

        // The session token goes to the service alongside the configured server address; it is "0"
        // when none is set.
        String serverAddress = getSessionToken();

        // With the bridge active, packets are only queued and only when packageForRemote is true.
        // Otherwise the bridge send is skipped entirely. The local service path ignores the flag.
        if (ServiceBridge.isActive()) {
            if (packageForRemote) {
                ServiceBridge.enqueue(outPacket);
            }
        } else {
            LongRunningService.send(service_id, packetTarget,
                    application.getSettings().getServerAddress(), serverAddress, outPacket);
        }

        // Outbox recording happens even when the send was skipped because packageForRemote was
        // false.
        if (message.getHeader().isTracked()) {
            LifeRingApplication.getInstance().getMessageProcessor().dispatchMessage(message, new UpperKey(packetTarget));
        }
    }

    public void sendMessage(Message2 message, boolean packageForRemote) {
        sendMessage(message, null, packageForRemote, null);
    }

    /**
     * The ShortText address is converted into an UpperKey, and the report is delegated to
     * sendTrackPoint. A null address or a NONE transport protocol sends nothing.
     */
    public void sendTrackPosition(ShortText remoteAddress,
                                   String trackedIdentifier,
                                   long updatedAtSeconds, char primaryIcon,
                                   char secondaryIcon, char tertiaryIcon,
                                   char ownerType, char accuracyIndicator,
                                   int elapsedSeconds, long trackNumber,
                                   String cardinalDirection,
                                   int verificationStatus) {
        if (application.getSettings().getTransportProtocol() == AppConstants.TransportProtocol.NONE) {
            return;
        }

        if (remoteAddress != null) {
            sendTrackPoint(new UpperKey(remoteAddress.getValue()), trackedIdentifier, updatedAtSeconds,
                    primaryIcon,
                    secondaryIcon, tertiaryIcon, ownerType, accuracyIndicator, elapsedSeconds,
                    trackNumber, cardinalDirection, verificationStatus);
        }
    }

    /**
     * This is like sendTrackPosition but for a pair of addresses, delegating to sendTrackLine.
     */
    public void sendTrackPair(ShortText remoteAddress, ShortText pairedAddress,
                               String trackedIdentifier, long updatedAtSeconds, char primaryIcon,
                               char secondaryIcon, char tertiaryIcon,
                               char ownerType, char accuracyIndicator,
                               int elapsedSeconds, long trackNumber) {
        if (application.getSettings().getTransportProtocol() == AppConstants.TransportProtocol.NONE) {
            return;
        }

        if (remoteAddress != null) {
            sendTrackLine(new UpperKey(remoteAddress.getValue()), new UpperKey(pairedAddress.getValue()),
                    trackedIdentifier, updatedAtSeconds, primaryIcon, secondaryIcon, tertiaryIcon,
                    ownerType, accuracyIndicator, elapsedSeconds, trackNumber);
        }
    }

    /**
     * The method applies an erase locally: it sets the sender track's drawing index and clears
     * that sender's whiteboard objects from drawingHeight on. handleWhiteboard later stores only
     * segments numbered at or above the track's index. The index is updated only when the height
     * is below Whiteboard.maxIndex.
     */
    public void sendClearingSegment(UpperKey targetId,
                                     int drawingHeight) {
        if (targetId.equals(application.getSettings().getOwnerUid())) {
            Log.w(logTag, String.format(
                    "%s - CommandMessage - Warning: Round robin on processClearingSegment",
                    simpleName));
            return;
        }

        TrackFile designatedTrackFile = LifeRingApplication.getInstance().getSessionManager().findTrack(targetId);

        if (designatedTrackFile != null && drawingHeight < Whiteboard.maxIndex) {
            designatedTrackFile.setDrawingIndex(drawingHeight);
        }

        application.getWhiteboard().clearObjects(new UserId(targetId.getValue()), drawingHeight);
    }

    /**
     * The method sends a file-transfer style track notice. A target starting with "*" is expanded
     * to every active track other than the own one, except in hub mode, where no receiving units
     * are added. A null or empty target or identifier sends nothing.
     */
    public void sendTrackPoint(UpperKey targetId, String trackedIdentifier,
                                long updatedAtSeconds, char primaryIcon,
                                char secondaryIcon, char tertiaryIcon, char ownerType,
                                char accuracyIndicator, int elapsedSeconds,
                                long trackNumber, String cardinalDirection,
                                int verificationStatus) {
        if (application.getSettings().getTransportProtocol() == AppConstants.TransportProtocol.NONE) {
            return;
        }

        if ((targetId == null) || (targetId.getValue() == null)
                || (targetId.getValue().length() <= 0)
                || (trackedIdentifier == null)
                || (trackedIdentifier.length() <= 0)) {
            return;
        }

        FileTransferMessage trackMessage = new FileTransferMessage();

        trackMessage.setHeader(buildEnvelope(isPublicLicense()));
        trackMessage.setFileName(trackedIdentifier);
        trackMessage.setUpdatedAt(updatedAtSeconds);
        trackMessage.setPrimaryIcon(primaryIcon);
        trackMessage.setSecondaryIcon(secondaryIcon);
        trackMessage.setTertiaryIcon(tertiaryIcon);
        trackMessage.setOwnerType(ownerType);
        trackMessage.setAccuracyIndicator(accuracyIndicator);
        trackMessage.setElapsedSeconds(elapsedSeconds);
        trackMessage.setFileOptions(LifeRingApplication.getInstance().getSettings().getFileOptions());
        trackMessage.setTrackNumber(trackNumber);
        trackMessage.setCardinalDirection(cardinalDirection);

        // The wildcard target is still used as the packet target, and the expanded receiving units
        // name the actual recipients.
        if (targetId.getValue().startsWith("*")) {
            if (!application.isHubMode()) {
                SessionManager sessionManager = LifeRingApplication.getInstance().getSessionManager();
                TrackFile self = SessionManager.getOwnTrack();

                if (sessionManager != null && self != null) {
                    ArrayList<TrackFile> trackFiles =
                            sessionManager.getTracks();

                    if (trackFiles != null) {
                        for (int trackFileIndex = 0; trackFileIndex <
                                trackFiles.size(); ++trackFileIndex) {
                            TrackFile activeTrackFile = trackFiles
                                    .get(trackFileIndex);

                            if (activeTrackFile != null
                                    && activeTrackFile != self
                                    && activeTrackFile.isActive()) {
                                trackMessage.addReceivingUnit(activeTrackFile.getAddress());
                            }
                        }
                    }
                }
            }
        } else {
            trackMessage.addReceivingUnit(targetId);
        }

        // The verification status is included only when positive; 0 and negatives leave the field
        // unset.
        if (verificationStatus > 0) {
            trackMessage.setVerificationStatus((long) verificationStatus);
        }

        sendWithDefaults(trackMessage, targetId);
    }

    /**
     * The method sends a paired track notice. Secondary icon 'I' makes targetId the origin and
     * pairedTargetId the receiver; any other icon swaps the two. The packet itself always goes to
     * targetId.
     */
    public void sendTrackLine(UpperKey targetId, UpperKey pairedTargetId,
                               String trackedIdentifier, long updatedAtSeconds,
                               char primaryIcon, char secondaryIcon,
                               char tertiaryIcon, char ownerType,
                               char accuracyIndicator, int elapsedSeconds,
                               long trackNumber) {
        if (application.getSettings().getTransportProtocol() == AppConstants.TransportProtocol.NONE) {
            return;
        }

        if ((targetId == null) || (targetId.getValue() == null)
                || (targetId.getValue().length() <= 0)
                || (trackedIdentifier == null)
                || (trackedIdentifier.length() <= 0)) {
            return;
        }

        FileTransferMessage trackMessage = new FileTransferMessage();

        trackMessage.setHeader(buildEnvelope(isPublicLicense()));
        trackMessage.setOrigin(secondaryIcon == 'I' ? targetId : pairedTargetId);
        trackMessage.setFileName(trackedIdentifier);
        trackMessage.setUpdatedAt(updatedAtSeconds);
        trackMessage.setPrimaryIcon(primaryIcon);
        trackMessage.setSecondaryIcon(secondaryIcon);
        trackMessage.setTertiaryIcon(tertiaryIcon);
        trackMessage.setOwnerType(ownerType);
        trackMessage.setAccuracyIndicator(accuracyIndicator);
        trackMessage.setElapsedSeconds(elapsedSeconds);
        trackMessage.setTrackNumber(trackNumber);

        if (secondaryIcon == 'I') {
            trackMessage.addReceivingUnit(pairedTargetId);
        } else {
            trackMessage.addReceivingUnit(targetId);
        }

        sendWithDefaults(trackMessage, targetId);
    }

    /**
     * The payload type of the list entry chooses the channel, and the entry is serialized into the
     * report text. The accuracy value is sent as the priority.
     */
    public void sendSegmentAck(ListEntry attachmentMessage,
                                int accuracyMeters) {
        TrackReportMessage trackUpdate = new TrackReportMessage();
        trackUpdate.setHeader(buildEnvelope(false));
        Object payload = attachmentMessage.getPayload();

        // Item type 1 is TrackRecord2, 2 is UserProfile and 0 is VesselRecord. Any other payload
        // type goes out with no payload or accuracy set.
        if (payload instanceof TrackRecord2) {
            TrackRecord2 waypointObj = (TrackRecord2) payload;

            trackUpdate.setText(waypointObj.serialize(waypointObj));
            trackUpdate.setPriority(accuracyMeters);
            trackUpdate.setChannel(1);
        } else if (payload instanceof UserProfile) {
            UserProfile seaRecordObj = (UserProfile) payload;

            trackUpdate.setText(seaRecordObj.serialize(seaRecordObj));
            trackUpdate.setPriority(accuracyMeters);
            trackUpdate.setChannel(2);
        } else if (payload instanceof VesselRecord) {
            VesselRecord vesselObj = (VesselRecord) payload;

            trackUpdate.setText(vesselObj.serialize(vesselObj));
            trackUpdate.setPriority(accuracyMeters);
            trackUpdate.setChannel(0);
        }

        sendMessage(trackUpdate);
    }

    /**
     * The method sends the track's number and spec type as a TrackVideoMessage to the default
     * recipients.
     */
    public void sendTrackState(TrackFile trackFile) {
        TrackVideoMessage trackStateMessage = new TrackVideoMessage();

        trackStateMessage.setHeader(buildEnvelope(false));
        trackStateMessage.setSequence(trackFile.getTrackNumber());
        trackStateMessage.setSpecType(trackFile.getDetails().getSpecType());
        sendMessage(trackStateMessage);
    }

    /**
     * The method asks the track's owner for one media file, then marks the track's media state: 1
     * for requested and 2 for not available. It does nothing without a connection outside hub
     * mode, without an own track, or unless the own radio mode is XMIT_RCV.
     */
    public void sendFileRequest(TrackFile trackFile,
                                 char mediaTypeCode) {
        if (trackFile == null) {
            return;
        }

        if ((!isConnected()) && (!application.isHubMode())) {
            return;
        }

        TrackFile originTrackFile = SessionManager.getOwnTrack();

        if (originTrackFile == null) {
            return;
        }

        if (originTrackFile.getRadioMode() != AppConstants.RadioMode.XMIT_RCV) {
            return;
        }

        // A track that advertises no media of this code is marked with state 2 and nothing is
        // sent.
        if (!trackFile.getDetails().hasMedia(mediaTypeCode)) {
            trackFile.setMediaState(2);
            return;
        }

        AttachmentMessage fileRequest = new AttachmentMessage();
        fileRequest.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
        fileRequest.setSequence(trackFile.getTrackNumber());
        fileRequest.setAttachmentTypeChar(mediaTypeCode);

        TrackDetails trackDetails = trackFile.getDetails();
        long mediaFileSize = trackDetails.getMediaSize(fileRequest.getAttachmentType());
        String mediaFileName = trackDetails.getMediaName(fileRequest.getAttachmentType());

        // The size limit is skipped when unlimited files are allowed. A file over the limit shows
        // a long toast with its name and size and is not requested.
        if (mediaFileSize > application.getSettings().getMaxFileSize() && !application.getSettings().isUnlimitedFiles()) {
            LifeRingApplication.getInstance().showMessage(String.format(
                    "The requested file: \n" + "%s\n is too big [%d]\n"
                            + " to transfer to this handset",
                    mediaFileName, Long.valueOf(mediaFileSize)), Toast.LENGTH_LONG,
                    'N', simpleName, true);
            return;
        }

        // Media of the requested kind that the track already holds locally is not requested again.
        if (trackFile.getDetails().hasPhoto() && fileRequest.getAttachmentType() == AppConstants.MediaType.PHOTO) {
            return;
        } else if ((trackFile.getDetails().hasAudio() && fileRequest.getAttachmentType() == AppConstants.MediaType.AUDIO)) {
            return;
        } else if ((trackFile.getDetails().hasVideo() && fileRequest.getAttachmentType() == AppConstants.MediaType.VIDEO)) {
            return;
        } else {
            fileRequest.setText(mediaFileName);
            fileRequest.setFileSize(mediaFileSize);
            fileRequest.setDuration(trackDetails.getMediaTime(fileRequest.getAttachmentType()));
            trackFile.setMediaState(1);

            sendWithDefaults(fileRequest, trackFile.getAddress());
        }
    }

    /**
     * The method sends a TrackSpecMessage whose text is a list of "KEY:value;" pairs. It does
     * nothing unless the track is relative, has a call sign, has a non-empty AISI value, has a
     * pair, or the JU setting is positive. For example, AISI "X1" with JU 2 gives "AISI:X1;JU:2;"
     * with designator Manual.
     */
    public void sendDlSpec(TrackFile trackFile, UpperKey targetId) {
        if (trackFile == null) {
            return;
        }

        if ((!isConnected()) && (!application.isHubMode())) {
            return;
        }

        if (!(trackFile.getDetails().isRelative()) && !(trackFile.getDetails().getSpecific().getCallSign() != null)
                && !(!trackFile.getDetails().getAisi().equals(""))
                && !(application.getSettings().getJuConfig() > 0)
                && !(trackFile.getDetails().getPair() != null)) {
            return;
        }

        TrackSpecMessage trackStateMessage = new TrackSpecMessage();

        trackStateMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
        trackStateMessage.setSource(trackFile.getTrackNumber());
        String releaseProperties = new String();

        // Relative tracks contribute their reference latitude and longitude with six US-format
        // decimals, their heading and their reference system, under designator REL. A later AISI,
        // JU or pair entry overwrites the designator with Manual.
        if (trackFile.getDetails().isRelative()) {
            trackStateMessage.setDesignator("REL");
            releaseProperties = releaseProperties.concat("LAT:"
                    + String.format(Locale.US, "%.6f", Double.valueOf(trackFile.getDetails().getRefLatitude())) + ";");
            releaseProperties = releaseProperties.concat("LON:"
                    + String.format(Locale.US, "%.6f", Double.valueOf(trackFile.getDetails().getRefLongitude())) + ";");
            releaseProperties = releaseProperties.concat("HDG:"
                    + String.format("%d", Integer.valueOf(trackFile.getDetails().getRefHeading())) + ";");
            releaseProperties = releaseProperties.concat("REF:"
                    + trackFile.getDetails().getRefSystem() + ";");
        } else if (trackFile.getDetails().getSpecific().getCallSign() != null) {
            trackStateMessage.setDesignator("Manual");
            releaseProperties = releaseProperties.concat("CSIGN:"
                    + trackFile.getDetails().getSpecific().getCallSign() + ";");
        }

        if (!trackFile.getDetails().getAisi().equals("")) {
            trackStateMessage.setDesignator("Manual");
            releaseProperties = releaseProperties.concat("AISI:"
                    + trackFile.getDetails().getAisi() + ";");
        }

        if (application.getSettings().getJuConfig() > 0) {
            trackStateMessage.setDesignator("Manual");
            releaseProperties = releaseProperties.concat("JU:"
                    + application.getSettings().getJuConfig() + ";");
        }

        // The pair entry is written only for the own track. A blank pair value gives "PAIR:;", so
        // a non-own track that passed the gate only through its pair is sent with empty text.
        if ((trackFile.isOwn()) && (trackFile.getDetails().getPair() != null)) {
            trackStateMessage.setDesignator("Manual");
            releaseProperties = releaseProperties.concat((trackFile.getDetails().getPair().getValue()
                    .trim().length() > 0) ? "PAIR:"
                    + trackFile.getDetails().getPair().getValue() + " 4;"
                    : "PAIR:;");
        }

        trackStateMessage.setText(releaseProperties);
        trackStateMessage.setType(0);

        LogUtil.debug(logTag, String.format("%s - Created dlspec message [%s]", simpleName,
                trackStateMessage.getSummary()));

        // A null target sends to the default recipients through sendMessage instead of
        // sendWithDefaults; both end at the wildcard address.
        if (targetId != null) {
            sendWithDefaults(trackStateMessage, targetId);
        } else {
            sendMessage(trackStateMessage);
        }
    }

    /**
     * The method sends a TrackMessage announcing one media item of the track, with its name, size
     * and time from the track details. When packageForRemote is false it sends only if the session
     * manager says an attached update is needed and the track does not already hold that media.
     */
    public void sendTrackUpdate(TrackFile trackFile,
                                 UpperKey targetId, char mediaTypeCode, boolean packageForRemote,
                                 boolean hasMetadata) {
        if (trackFile == null) {
            return;
        }

        if ((!isConnected()) && (!application.isHubMode())) {
            return;
        }

        if (trackFile.getDetails().getSpecific().getTrackType() == AppConstants.TrackType.TT_FIXED) {
            return;
        }

        TrackFile originFile = SessionManager.getOwnTrack();

        if (originFile == null) {
            return;
        }

        if (originFile.getRadioMode() != AppConstants.RadioMode.XMIT_RCV) {
            return;
        }

        if (trackFile.getDetails().getSpecific().getTrackType() == AppConstants.TrackType.TT_FIXED) {
            return;
        }

        if (!packageForRemote) {
            if (!SessionManager.needsAttachedUpdate(trackFile)) {
                return;
            }
        }

        TrackMessage ampMessage = new TrackMessage();

        ampMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));

        int routeService = application.getSettings().getRouteService();

        // With the bridge active, the metadata field names the enabled route service's address
        // from the address book, falling back to the track's own address.
        if (ServiceBridge.isActive()) {
            AddressEntry mailServer = LifeRingApplication.getInstance().getAddressBook().find(routeService);
            ampMessage.setMetadata((mailServer != null && mailServer.isEnabled() && mailServer.getAddress() != null)
                    ? mailServer.getAddress() : trackFile.getAddress());
        }

        ampMessage.setTrackId(trackFile.getTrackNumber());
        ampMessage.setMediaTypeFromCode(mediaTypeCode);

        if (packageForRemote == false) {
            if (trackFile.getDetails().hasPhoto() && ampMessage.getMediaType() == AppConstants.MediaType.PHOTO) {
                return;
            } else if ((trackFile.getDetails().hasAudio() && ampMessage.getMediaType() == AppConstants.MediaType.AUDIO)) {
                return;
            } else if ((trackFile.getDetails().hasVideo() && ampMessage.getMediaType() == AppConstants.MediaType.VIDEO)) {
                return;
            }
        }

        TrackDetails trackDetails = trackFile.getDetails();

        ampMessage.setLabelText(trackDetails.getMediaName(ampMessage.getMediaType()));
        ampMessage.setDuration(trackDetails.getMediaSize(ampMessage.getMediaType()));
        ampMessage.setTimestamp(trackDetails.getMediaTime(ampMessage.getMediaType()));

        // hasMetadata is passed on as sendMessage's packageForRemote flag, so with the bridge
        // active a false value keeps the message from being queued.
        sendMessage(ampMessage, targetId, hasMetadata);
    }

    public void sendTrackUpdate(TrackFile trackFile,
                                 UpperKey targetId, boolean packageForRemote, boolean hasMetadata) {
        this.sendTrackUpdateText(trackFile, targetId, packageForRemote, hasMetadata, null);
    }

    /**
     * The method sends the track's amplification text as a TrackAmplifyMessage. A non-empty
     * additionalContext replaces the envelope source. With the bridge active the message carries
     * metadata and the track's guid, which is created on first use so repeated updates share it.
     */
    public void sendTrackUpdateText(TrackFile trackFile,
                                     UpperKey targetId, boolean packageForRemote, boolean hasMetadata,
                                     String additionalContext) {
        if (trackFile == null) {
            return;
        }

        if ((!isConnected()) && (!application.isHubMode())) {
            return;
        }

        if (trackFile.getDetails().getSpecific().getTrackType() == AppConstants.TrackType.TT_FIXED) {
            return;
        }

        TrackFile contextFile = SessionManager.getOwnTrack();

        if (contextFile == null) {
            return;
        }

        if (contextFile.getRadioMode() != AppConstants.RadioMode.XMIT_RCV) {
            return;
        }

        if (!packageForRemote) {
            if (!SessionManager.needsAmplifyUpdate(trackFile)) {
                return;
            }
        }

        TrackAmplifyMessage ampMessage = new TrackAmplifyMessage();

        ampMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader(), additionalContext));

        if (ServiceBridge.isActive()) {
            int routeService = application.getSettings().getRouteService();
            AddressEntry mailServer = LifeRingApplication.getInstance().getAddressBook().find(routeService);
            ampMessage.setMetadata((mailServer != null && mailServer.isEnabled() && mailServer.getAddress() != null) ?
                    mailServer.getAddress() : trackFile.getAddress());
        }

        ampMessage.setTrackType(trackFile.getTrackNumber());
        ampMessage.setTrackTextValue(trackFile.getDetails().getAmplification());

        // The guid is assigned once and then reused, so the bridge can relate later updates of the
        // same track.
        if (ServiceBridge.isActive()) {
            if ((trackFile.getGuid() == null) || (trackFile.getGuid().length() <= 0)) {
                trackFile.setGuid(FieldParser.randomId());
            }

            ampMessage.setSessionKey(trackFile.getGuid());
        }

        sendMessage(ampMessage, targetId, hasMetadata);
    }

    /**
     * The method sends vessel data only for TT_SEA tracks that carry sea data, copying each sea
     * field into a SeaAmplifyMessage. It uses the same connection, radio mode, metadata and guid
     * rules as the other track senders.
     */
    public void sendSeaTrack(TrackFile trackEntry, boolean hasMetadata) {
        if (trackEntry == null) {
            return;
        }

        if ((!isConnected()) && (!application.isHubMode())) {
            return;
        }

        if (trackEntry.getDetails().getSpecific().getTrackType() !=
                AppConstants.TrackType.TT_SEA) {
            return;
        }

        if (trackEntry.getDetails().getSpecific().hasSeaData() != true) {
            return;
        }

        TrackFile trackContext = SessionManager.getOwnTrack();

        if (trackContext == null) {
            return;
        }

        if (trackContext.getRadioMode() != AppConstants.RadioMode.XMIT_RCV) {
            return;
        }

        SeaAmplifyMessage trackState = new SeaAmplifyMessage();

        trackState.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));

        int routeService = application.getSettings().getRouteService();

        if (ServiceBridge.isActive()) {
            AddressEntry mailServer = LifeRingApplication.getInstance().getAddressBook().find(routeService);
            trackState.setMetadata((mailServer != null && mailServer.isEnabled() && mailServer.getAddress() != null)
                    ? mailServer.getAddress()
                    : trackEntry.getAddress());
        }

        trackState.setMode(trackEntry.getTrackNumber());

        SeaSpecificData seaData = trackEntry.getDetails().getSpecific().getSeaData();

        trackState.setMmsi(seaData.getMmsi());
        trackState.setImo(seaData.getImo());
        trackState.setDraft(seaData.getDraft());
        trackState.setLength(seaData.getLength());
        trackState.setBeam(seaData.getBeam());
        trackState.setDestination(seaData.getDestination());
        trackState.setEta(seaData.getEta());
        trackState.setNavStatus(seaData.getNavStatus());
        trackState.setCargo(seaData.getCargo());

        if (ServiceBridge.isActive()) {
            if ((trackEntry.getGuid() == null) || (trackEntry.getGuid().length() <= 0)) {
                trackEntry.setGuid(FieldParser.randomId());
            }

            trackState.setSessionKey(trackEntry.getGuid());
        }

        sendMessage(trackState, hasMetadata);
    }

    /**
     * The method sends a prepared group invite when the group_management feature is present. It is
     * suppressed on the BROADCAST transport or when listen-only, and errors are swallowed.
     */
    public void sendGroupMessage(GroupInviteMessage groupMessage) {
        if (!application.hasFeature("group_management")) {
            return;
        }

        try {
            boolean skipTransport = false;
            String transportLabel = application.getSettings().getTransportLabel();

            skipTransport = (transportLabel != null) ? transportLabel.equals
                    (AppConstants.NetworkRole.BROADCAST.name()
                            .trim())
                    : false;

            if (skipTransport) {
                return;
            }

            skipTransport = application.isListenOnly();

            if (skipTransport) {
                return;
            }

            sendMessage(groupMessage);
        } catch (Exception ex) {
        }
    }

    /**
     * This forwards with task id 0 after the same feature check the six-argument version repeats.
     */
    public void sendFreeText(boolean unformatted, char conversationState,
                              char messageCode, String freeTextMessage,
                              UpperKey targetId) {
        if (!application.hasFeature("messaging")) {
            return;
        }

        sendFreeText(unformatted, conversationState, messageCode, freeTextMessage, targetId, 0);
    }

    /**
     * The method sends a TextMessage and files a copy in the mailbox. Empty or null text is only
     * logged. Without a connection outside hub mode nothing is sent or filed.
     */
    public void sendFreeText(boolean unformatted, char conversationState,
                              char messageCode,
                              String freeTextMessage, UpperKey targetId,
                              int taskId) {
        if (!application.hasFeature("messaging")) {
            return;
        }

        if (freeTextMessage != null && freeTextMessage.length() > 0) {
            LogUtil.debug(logTag, String.format("%s - Creating free text message", simpleName));

            if ((!isConnected()) && (!application.isHubMode())) {
                return;
            }

            TextMessage textMessage = new TextMessage();

            textMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
            textMessage.setFlag(unformatted);
            textMessage.setMode(conversationState);
            textMessage.setPositionMode(messageCode);
            textMessage.setText(freeTextMessage);
            long taskNumber = taskId;
            textMessage.setCount((int) taskNumber);

            LogUtil.debug(logTag,
                    String.format("%s - Created free text message [%s]", simpleName,
                            textMessage.getSummary()));

            TextMessage mailboxEntry = null;

            // Without a target, DISTRESS LITE users send only to the configured server address,
            // skipping it when empty. Everyone else sends to the default recipients.
            if (targetId == null) {
                if ((LifeRingApplication.getInstance().getSettings().getFlavor() ==
                        AppConstants.AppFlavor.DISTRESS)
                        && (LifeRingApplication.getInstance().getSettings().getRole() ==
                        AppConstants.UserRole.LITE)) {
                    String serverAddress = LifeRingApplication.getInstance().getSettings().getServerAddress();
                    if (serverAddress.length() > 0) {
                        sendMessage(textMessage, serverAddress);
                    }
                } else {
                    sendMessage(textMessage);
                }

                // The mailbox copy gets its own header with the trimmed own address as source and
                // an unformatted flag. It is kept separate from the sent message so the stored
                // copy never carries the public-header form.
                mailboxEntry = new TextMessage();
                mailboxEntry.setHeader(buildEnvelope(false));
                mailboxEntry.getHeader().setSource(SessionManager.getOwnTrack().getAddress().getValue().trim());
                mailboxEntry.setFlag(false);
                mailboxEntry.setMode(conversationState);
                mailboxEntry.setPositionMode(messageCode);
                mailboxEntry.setText(freeTextMessage);

                application.getMessageSender().addMessage(mailboxEntry, false);
                LifeRingApplication.getInstance().sendBroadcast(new Intent(
                        "com.lornevex.android.private.ACTION_MAILBOX_UPDATED"));
            } else {
                sendWithDefaults(textMessage, targetId);
                mailboxEntry = new TextMessage();
                mailboxEntry.setHeader(buildEnvelope(false));

                // The mailbox copy's source is "own_target" when the target's number parses to a
                // positive value; this keeps such conversations apart from the plain own address.
                if ((targetId != null) && (FieldParser.parseLongOrMinusOne(targetId.getNumber()) > 0)) {
                    mailboxEntry.getHeader().setSource(SessionManager.getOwnTrack().getAddress().getValue() + "_" + targetId.getValue());
                } else {
                    mailboxEntry.getHeader().setSource(SessionManager.getOwnTrack().getAddress().getValue());
                }

                mailboxEntry.setFlag(false);
                mailboxEntry.setMode(conversationState);
                mailboxEntry.setPositionMode(messageCode);

                if (taskId > 0) {
                    mailboxEntry.setCount((int) taskNumber);
                }

                // Text starting with "agis:" in any case is stored in its described form rather
                // than raw.
                if ((freeTextMessage != null) && (freeTextMessage.toLowerCase()
                        .startsWith("agis:"))) {
                    mailboxEntry.setText(application.describeAgisLink(freeTextMessage));
                } else if (freeTextMessage != null) {
                    mailboxEntry.setText(freeTextMessage);
                }

                application.getMessageSender().addMessage(mailboxEntry, false);
                LifeRingApplication.getInstance().sendBroadcast(new Intent(
                        "com.lornevex.android.private.ACTION_MAILBOX_UPDATED"));
            }
        } else {
            Log.w(logTag,
                    String.format(
                            "%s - Warning: messageBody in sendFreeTextMessage() was null",
                            simpleName));
        }
    }

    /**
     * The method asks to add ('A') or leave ('X') the PTT group saved in preferences. It returns
     * true only when the UI is active and no group is set. It returns false when not logged in,
     * for other actions, or after sending.
     */
    public boolean requestPttGroup(char action, boolean uiActive) {
        if (application.getLoginState() != 0) {
            return (false);
        }

        if (uiActive) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(application);

            String pttGroup = sharedPreferences.getString("ptt_group",
                    LifeRingApplication.getInstance().getDefaultPttGroup());

            if (pttGroup.isEmpty()) {
                return (true);
            }

            ChatMessage2 chatItemRequest = new ChatMessage2();
            chatItemRequest.setHeader(buildEnvelope(isPublicLicense()));
            chatItemRequest.setTextFromString(pttGroup);

            // 'A' uses id 0 and the next chat page, while 'X' uses id 1 and the current page. For
            // example, with page 4, 'A' sends 5 and 'X' sends 4.
            if (action == 'A') {
                chatItemRequest.setId(0);
                chatItemRequest.setTimestamp(application.getChatPage() + 1);
            } else if (action == 'X') {
                chatItemRequest.setId(1);
                chatItemRequest.setTimestamp(application.getChatPage());
            } else {
                return (false);
            }

            application.getMessageProcessor().sendMessage(chatItemRequest);
        }

        return (false);
    }

    /**
     * The method reports whether no packet has been received for longer than the threshold. A last
     * time of 0 means nothing was ever received and is never a timeout. For example, a threshold
     * of 60000 ms with the last packet 100000 ms ago gives true.
     */
    public boolean hasTimedOut(long thresholdMillis) {
        long lastActivity = application.getMessageProcessor().getLastMessageTime();
        long elapsed = System.currentTimeMillis() - lastActivity;
        boolean timedOut = lastActivity > 0
                && elapsed > thresholdMillis;
        return (timedOut);
    }

    /**
     * Sends one VOICECALL command carrying the encoded call event to the given target.
     */
    public boolean sendVoiceCall(CallMessage state, String targetFingerprint) {
        // The target is trimmed first, so a blank fingerprint fails the check just like a null
        // one.
        String target = targetFingerprint == null ? "" : targetFingerprint.trim();
        if (state == null || target.length() == 0) return false;
        // The encoded call event rides in the payload text of a VOICECALL command. handleCommand
        // on the receiving side decodes it with the same codec.
        try {
            CommandMessage packet = new CommandMessage();
            packet.setHeader(buildEnvelope(false));
            packet.setFlagged(false);
            packet.setNumber(-1);
            packet.setCaller("VOICECALL");
            packet.setPayloadText(voiceCallCodec.encode(state));
            packet.setPriority(0);
            packet.setExtText("");
            packet.setAuxText("");
            sendWithDefaults(packet, new UpperKey(target));
            Log.i(logTag, simpleName + " - VC_TRACE side=android phase=client_send result=queued op="
                    + state.getType().getWireName() + " callId=" + state.getCallId()
                    + " endpoint=" + state.getPeerId() + " target=" + target);
            return true;
        } catch (RuntimeException ex) {
            Log.e(logTag, simpleName + " - VC_TRACE side=android phase=client_send result=failed op="
                    + state.getType().getWireName() + " callId=" + state.getCallId() + " endpoint=" + state.getPeerId()
                    + " target=" + target + " error=" + ex.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * sendMessage asks this to choose the encoding: only message ids in this fixed set are sent
     * binary, and every other type goes out as text.
     */
    public boolean isKnownMessageType(MessageProtocol.MsgType type) {
        boolean isKnown = false;
        int msgId = MessageProtocol.MsgType.typeToId(type);

        if (msgId == 0x01 || msgId == 0x02 || msgId == 0x03
                || msgId == 0x04 || msgId == 0x05 || msgId == 0x06 || msgId == 0x07
                || msgId == 0x08 || msgId == 0x46 || msgId == 0x0A || msgId == 0x0B
                || msgId == 0x14 || msgId == 0x15 || msgId == 0x2E
                || msgId == 0x2F || msgId == 0x3C || msgId == 0x3D) {
            isKnown = true;
            return isKnown;
        }

        switch (msgId) {
            default:
                break;

            case 0x0E:
            case 0x0F:
            case 0x10:
                isKnown = true;
                return isKnown;
        }

        switch (msgId) {
            default:
                break;

            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
                isKnown = true;
                return isKnown;
        }

        switch (msgId) {
            default:
                break;

            case 0x1D:
            case 0x1E:
            case 0x1F:
            case 0x20:
            case 0x21:
                isKnown = true;
                return isKnown;
        }

        switch (msgId) {
            default:
                break;

            case 0x28:
            case 0x29:
            case 0x2A:
                isKnown = true;
                return isKnown;
        }

        switch (msgId) {
            default:
                break;

            case 0x32:
            case 0x33:
            case 0x34:
            case 0x35:
            case 0x36:
            case 0x37:
                isKnown = true;
                return isKnown;
        }

        return isKnown;
    }

    public long getServiceRestarts() {
        return totalRestarts;
    }

    /**
     * The method returns the acknowledged message number, or -1 for anything that is not a valid
     * ack packet. routeMessage compares the result with the own track's pending ack.
     */
    public long handleAcknowledge(Packet ackPacket) {
        if (ackPacket != null
                && ackPacket.getType() == MessageProtocol.MsgType.MSG_ACKNOWLEDGE
                && ackPacket.getPayload() instanceof AcknowledgeMessage) {
            AcknowledgeMessage ackMessage = (AcknowledgeMessage) ackPacket
                    .getPayload();

            long ackMessageId = ackMessage.getAckNumber();

            isAcknowledged(ackMessageId);

            return (ackMessageId);
        }

        return (-1);
    }

    /**
     * The chat line is sent and also added to the chat list, provided the chat feature is present.
     */
    public void sendChatText(String freeTextMessage) {
        if (!application.hasFeature("chat")) {
            return;
        }

        sendChatMessage(freeTextMessage, true);
    }

    /**
     * The attached-media request is forwarded to the session manager together with its origin.
     */
    public void handleAttachedRequest(Packet attachmentPacket,
                                       AppConstants.MessageOrigin messageOrigin) {
        if (attachmentPacket != null
                && attachmentPacket.getType() == MessageProtocol.MsgType.MSG_ATTACHED_REQUEST
                && attachmentPacket.getPayload() instanceof AttachmentMessage) {
            LifeRingApplication.getInstance().getSessionManager().onAttachedRequest(attachmentPacket, messageOrigin);
        }
    }

    /**
     * This sends to the given target, or to the wildcard address when it is null or empty, with
     * packageForRemote set.
     */
    public void sendWithDefaults(Message2 message, UpperKey targetId) {
        sendMessage(message, targetId, true, null);
    }

    /**
     * The method sends a full TrackReport with the track's name, call sign, fix and classification
     * fields. The same guards apply as for the other track senders, and fixed tracks are excluded.
     */
    public void sendTrackReport(TrackFile trackEntry, UpperKey targetId,
                                 boolean radioPingActive, boolean hasMetadata) {
        if (trackEntry == null) {
            return;
        }

        if ((!isConnected()) && (!application.isHubMode())) {
            return;
        }

        if (trackEntry.getDetails().getSpecific().getTrackType() == AppConstants.TrackType.TT_FIXED) {
            return;
        }

        TrackFile clientEntry = SessionManager.getOwnTrack();

        if (clientEntry == null) {
            return;
        }

        if (clientEntry.getRadioMode() != AppConstants.RadioMode.XMIT_RCV) {
            return;
        }

        TrackReport trackUpdateMessage = new TrackReport();

        trackUpdateMessage.setHeader(buildEnvelope(application.getSettings().isPublicHeader()));
        trackUpdateMessage.setTrackNumber(trackEntry.getTrackNumber());
        trackUpdateMessage.setUnitName(trackEntry.getName().getValue());
        trackUpdateMessage.setCallsign(trackEntry.getCallSign().getValue());
        trackUpdateMessage.setRadioPing(radioPingActive);

        TrackSpecific trackEntrySpecific = trackEntry.getDetails().getSpecific();
        FixPosition trackFix = trackEntry.getDetails().getFix();

        trackUpdateMessage.setLatitude(trackFix.getLatitude());
        trackUpdateMessage.setLongitude(trackFix.getLongitude());
        trackUpdateMessage.setAltitude(trackFix.getAltitude());
        trackUpdateMessage.setFixTime(trackFix.getTime());
        trackUpdateMessage.setHeading(trackFix.getCourse());
        trackUpdateMessage.setSpeed(trackFix.getSpeed());
        trackUpdateMessage.setIdentity(trackEntrySpecific.getAffiliation());
        trackUpdateMessage.setDomain(trackEntrySpecific.getDomain());
        trackUpdateMessage.setType(trackEntrySpecific.getTrackType());
        trackUpdateMessage.setCategory(trackEntrySpecific.getCategory());
        trackUpdateMessage.setClassName(trackEntrySpecific.getClassName());
        trackUpdateMessage.setCountry(trackEntrySpecific.getCountry());
        trackUpdateMessage.setSubtype(trackEntrySpecific.getSubType());
        trackUpdateMessage.setPlatform(trackEntrySpecific.getPlatform());
        trackUpdateMessage.setCommentText(trackEntrySpecific.getRemarks());
        trackUpdateMessage.setSource(trackEntrySpecific.getSourceType());
        // The track's changed flag is cleared before the send, so a failing send does not leave
        // the track marked for resending.
        trackEntry.setChanged(false);

        if (application.getSettings().getLinkType() != AppConstants.LinkType.SERVER) {
            application.getSettings().getLinkType();
        }

        if (ServiceBridge.isActive()) {
            if ((trackEntry.getGuid() == null) || (trackEntry.getGuid().length() <= 0)) {
                trackEntry.setGuid(FieldParser.randomId());
            }

            trackUpdateMessage.setSessionKey(trackEntry.getGuid());
        }

        sendMessage(trackUpdateMessage, targetId, hasMetadata);
    }

    public void setEchoInProgress(boolean echoActive) {
        echoInProgress = echoActive;
    }

    public boolean isAcknowledged(long messageId) {
        return LifeRingApplication.getInstance().getOutbox().isAcknowledged(messageId);
    }

    public long getLastMessageTime() {
        return lastMessageTime;
    }

    /**
     * The ack carries the acknowledged message id and goes to the default recipients.
     */
    public void sendAck(long messageId) {
        AcknowledgeMessage ackMessage = new AcknowledgeMessage();

        ackMessage.setHeader(buildEnvelope(false));
        ackMessage.setAckNumber(messageId);
        sendMessage(ackMessage);
    }

    /**
     * An incoming chat packet becomes a reply item in the chat list and raises the chat alert. It
     * sets the pending and dirty flags and shows a notification when chat notifications are on.
     */
    public void handleChatPacket(Packet chatPacket) {
        if (chatPacket != null
                && chatPacket.getType() == MessageProtocol.MsgType.MSG_CHAT_PACKET
                && chatPacket.getPayload() instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) chatPacket.getPayload();
            ChatManager chatManager = LifeRingApplication.getInstance().getChatManager();

            ChatItem chatItem = chatMessage.buildReplyPacket();

            chatManager.addChatItem(chatItem);

            LifeRingApplication.getInstance().raiseAlert(AppConstants.AlertType.CHAT_ALERT, true);
            LifeRingMain.setChatPending(true);
            markDirty();

            if (application.getSettings().isChatNotificationEnabled() && chatItem != null) {
                application.showChatNotification(chatItem.getSender(), chatItem.getText());
            }
        }
    }

    /**
     * A received text message goes into the mailbox and the mailbox update is broadcast within
     * this package only. On the UDP_RECEIVE transport the broadcast also carries the label and
     * sender.
     */
    public void handleTextMessage(Packet packet,
                                   AppConstants.MessageOrigin messageOrigin) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_TEXT_MESSAGE
                && packet.getPayload() instanceof TextMessage) {
            Log.d(logTag, String.format("%s - processing message type [%s]", simpleName,
                    packet.getType()));
            TextMessage textMessage = (TextMessage) packet.getPayload();
            application.getMessageSender().receiveMessage(textMessage);
            Intent textInboxIntent = new Intent(
                    "com.lornevex.android.private.ACTION_MAILBOX_UPDATED");
            textInboxIntent.setPackage(application.getPackageName());

            if (textMessage != null
                    && LifeRingApplication.getInstance()
                    .getSettings()
                    .getTransportLabel()
                    .equals(AppConstants.NetworkRole.UDP_RECEIVE
                            .name().trim())) {
                textInboxIntent.putExtra("name", textMessage.getLabel());
                textInboxIntent.putExtra("msg", textMessage.getSender().getValue());
            }

            LifeRingApplication.getInstance().sendBroadcast(textInboxIntent);
            LifeRingMain.setMailPending(true);
            markDirty();
        } else {
            Log.d(logTag, String.format(
                    "%s - processFreeTextMessage - invalid message or type", simpleName));
        }
    }

    public int getPendingPolls() {
        return pendingPollCount;
    }

    public void setLastMessageTime(long messageTimeMillis) {
        lastMessageTime = messageTimeMillis;
    }

    /**
     * The method dispatches a received command by name. VOICECALL, CHALERT and ERASEDWG are
     * handled without a track lookup. The other names need the sender's track, looked up by
     * sender, or by sender and number unless the number is -1; without a track nothing more
     * happens.
     */
    public void handleCommand(Packet commandPacket) {
        if (commandPacket != null
                && commandPacket.getType() == MessageProtocol.MsgType.MSG_COMMAND
                && commandPacket.getPayload() instanceof CommandMessage) {
            final CommandMessage commandMessage = (CommandMessage) commandPacket
                    .getPayload();
            String commandName = commandMessage.getCaller();

            if (commandName != null) {
                commandName.length();
            }

            // The call event is decoded and fed to the voice call session, and the session's
            // decision and snapshot are logged. A payload the codec rejects with
            // IllegalArgumentException is logged and dropped.
            if ("VOICECALL".equals(commandName)) {
                try {
                    CallMessage incoming = voiceCallCodec.decode(
                            commandMessage.getPayloadString(), false);
                    VoiceCallSession session = application.getVoiceCallSession();
                    session.onEvent(incoming);
                    VoiceCallState state = session.getCall();
                    Log.i(logTag, simpleName + " - VC_TRACE side=android phase=server_event op="
                            + incoming.getType().getWireName() + " callId=" + incoming.getCallId()
                            + " eventEndpoint=" + incoming.getPeerId() + " seq=" + incoming.getStartTime()
                            + " generation=" + incoming.getEndTime()
                            + " decision=" + session.getLastDecision()
                            + " controller={" + session.describe() + "}"
                            + " snapshot=" + (state == null ? "none"
                            : (state.getState() + "/" + state.getOrganizerUid())));
                } catch (IllegalArgumentException ex) {
                    Log.e(logTag, simpleName + " - VOICECALL decode rejected: " + ex.getMessage());
                }
                return;
            }

            if (commandName.equals("CHALERT")) {
                LifeRingApplication.getInstance().raiseAlert(AppConstants.AlertType.CHAT_ALERT, true);
                return;
            }

            // An incoming 800CALL raises the incoming-call alert here when no call dialog or call
            // view is showing. Handling then continues to the track lookup and the second 800CALL
            // branch below.
            if (commandName.equals("800CALL")) {
                if (((application.getCallDialog() == null) || (application.getCallDialog().isShowing() != true))
                        && (application.getCallView() == null || !application.getCallView().isShown())) {
                    LifeRingApplication.getInstance().raiseAlert(AppConstants.AlertType.INCOMING_CALL, true);
                }
            }

            // An erase for drawing numbers at or below Whiteboard.maxIndex clears from 0; larger
            // numbers are used as the clearing height. Both maps then drop the sender's drawings,
            // and map failures are ignored.
            if (commandName.equals("ERASEDWG")) {
                int activeDrawing = commandMessage.getNumberInt();
                UpperKey targetId = commandMessage.getSender();
                sendClearingSegment(targetId, activeDrawing > Whiteboard.maxIndex ? activeDrawing : 0);

                try {
                    application.getWebMap().removeDrawingsFor(targetId.getValue(), activeDrawing);

                    application.getNativeMap().clearDrawings();
                    application.getNativeMap().applyCommand(commandMessage);
                } catch (Exception ex) {
                }

                return;
            }

            int targetId = commandMessage.getNumberInt();
            TrackFile myPosition = null;

            if (targetId == -1) {
                myPosition = LifeRingApplication.getInstance().getSessionManager()
                        .findTrack(commandMessage.getSender());
            } else {
                myPosition = LifeRingApplication
                        .getInstance()
                        .getSessionManager()
                        .findTrack(commandMessage.getSender(),
                                targetId);
            }

            if (myPosition == null) {
                return;
            }

            // A media request answers with the own copy of that media through sendTrackUpdate,
            // using 'P' for photo, 'A' for audio and 'V' for video. packageForRemote is false, so
            // media already held stops the answer.
            if (commandName.equals("RPHOTO")) {
                sendTrackUpdate(myPosition, null, 'P', false, false);
            } else if (commandName.equals("RAUDIO")) {
                sendTrackUpdate(myPosition, null, 'A', false, false);
            } else if (commandName.equals("RVIDEO")) {
                sendTrackUpdate(myPosition, null, 'V', false, false);
            } else if (commandName.equals("TALERT")) {
                // The received TALERT becomes an incoming AlertEntry named after the sender's
                // track.
                AlertEntry alertEntry = new AlertEntry();
                alertEntry.setCommand(commandMessage);
                alertEntry.setName(myPosition.getIdentity().getName());
                alertEntry.setOutgoing(false);
                alertEntry.setAddress(myPosition.getAddress().getValue());
                String messageText = alertEntry.getCommand().getPayloadString();

                // The alert is classified in order. A non-empty payload marks it responded, a
                // CANCEL action cancels it, and anything else is added as a new alert with a
                // broadcast. The application is notified in every case.
                if ((messageText != null) && (messageText.length() > 0)) {
                    LifeRingApplication.getInstance().getAlertBook().markResponded(alertEntry, messageText);
                } else if (alertEntry.getAction().toUpperCase().trim().equals
                        ("CANCEL")) {
                    LifeRingApplication.getInstance().getAlertBook().cancel(alertEntry);
                } else {
                    // A FIRES alert is re-sent as TALERT unless fire alerts are muted. Because the
                    // entry's target is used as recipient, the re-send goes to whoever the copied
                    // command names.
                    if (alertEntry.getAction().toUpperCase().trim().equals
                            ("FIRES") && application.getSettings()
                            .isFireAlertMuted() == false) {
                        LifeRingApplication.getInstance().getMessageProcessor().sendAlert("TALERT", alertEntry);
                    }

                    LifeRingApplication.getInstance().getAlertBook().addAlertItem(alertEntry);
                    application.sendBroadcast(new Intent(
                            "com.lornevex.android.private.ALERT_RECEIVED"));
                }
                LifeRingApplication.getInstance().notifyAlert(alertEntry);

            } else if (commandName.equals("TRKRQST") || commandName.equals("EMRGNCY")
                    || commandName.equals("CANEMR")) {
                // These names are accepted but need no action beyond the track lookup.
                return;
            } else if (commandName.equals("FALERT")) {
                // A fence alert marks the track as alerting, shows it on both maps and raises the
                // fence-crossing alert only for the own track. Each map failure is isolated so the
                // other map still updates.
                myPosition.setFenceAlert(true);
                myPosition.setAlerting(true);

                try {
                    application.getNativeMap().showFenceAlert(myPosition);

                    if (myPosition.isOwn()) {
                        LifeRingApplication.getInstance().raiseAlert(AppConstants.AlertType.FENCE_CROSSING, false);
                    }

                } catch (Exception ex) {
                }

                try {
                    application.getWebMap().updateTrack(myPosition);
                } catch (Exception ex) {
                    Log.e("OpenLayerRender:", ex.getMessage());
                }
            } else if (commandName.equals("FCANCEL")) {
                // Cancelling clears both flags. The native map's alert is removed only when the
                // track is no longer inside the fence.
                myPosition.setFenceAlert(false);
                myPosition.setAlerting(false);

                try {
                    if (!myPosition.isInFence()) {
                        application.getNativeMap().clearFenceAlert(myPosition);
                        myPosition.setAlerting(false);
                    }

                } catch (Exception ex) {
                }
            } else if (commandName.equals("STOP") || commandName.equals("START")
                    || commandName.equals("CALL") || commandName.equals("CCALL")) {
                return;
            } else if (commandName.equals("800CALL")) {
                // If a call UI is already showing, the caller is answered with A800CALL payload
                // "3" and a missed-call toast is shown. Otherwise the call is started and shown;
                // both are done on the main activity's UI thread.
                if (((application.getCallDialog() != null) && (application.getCallDialog()
                        .isShowing() == true))
                        || (application.getCallView() != null && application.getCallView().isShown())) {
                    CommandMessage ackPacket = new CommandMessage();
                    ackPacket.setHeader(LifeRingApplication.getInstance().getMessageProcessor().buildEnvelope(false));
                    ackPacket.setCaller("A800CALL");
                    ackPacket.setPayloadText("3");
                    LifeRingApplication.getInstance().getMessageProcessor().sendWithDefaults(ackPacket, commandMessage.getSender());
                    final TrackFile wrappedTrackFile = LifeRingApplication.getInstance().getSessionManager()
                            .findTrack(commandMessage.getSender());

                    if (wrappedTrackFile != null) {
                        LifeRingApplication.getInstance().getWebMap().getMainActivity()
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!LifeRingApplication.getInstance().getWebMap()
                                                .getMainActivity().isFinishing()) {
                                            try {
                                                Toast toast = Toast.makeText(
                                                        application,
                                                        "Missed Call from "
                                                                + wrappedTrackFile
                                                                .getIdentity().getName(),
                                                        Toast.LENGTH_LONG);
                                                toast.show();
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    }

                } else {
                    LifeRingApplication.getInstance().getWebMap().getMainActivity()
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!LifeRingApplication.getInstance().getWebMap()
                                            .getMainActivity().isFinishing()) {
                                        try {
                                            application
                                                    .getSessionManager()
                                                    .startCall(commandMessage);
                                            application
                                                    .getSessionManager()
                                                    .showCall(application
                                                            .getSessionManager()
                                                            .getCallTarget());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            });
                }

            } else if (commandName.equals("A800CALL")) {
                // The reply to a call request dismisses any open call dialog and then acts on the
                // payload. "1" ends the call and broadcasts the conference URL with the own
                // address appended. "2" starts the call without ending. Any other payload, such as
                // "3", ends and then starts again.
                LifeRingApplication.getInstance().getWebMap().getMainActivity()
                        .runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!LifeRingApplication.getInstance().getWebMap().getMainActivity()
                                        .isFinishing()) {
                                    try {
                                        if (application.getCallDialog() != null) {
                                            if (application.getCallDialog()
                                                    .isShowing() == true) {
                                                application.getCallDialog().dismiss();
                                                application.setCallDialog((AlertDialog) null);
                                            }
                                        }

                                        if (commandMessage.getPayloadString()
                                                .equals("2") == false) {
                                            application.getSessionManager().endCall();
                                        }

                                        if (commandMessage.getPayloadString()
                                                .equals("1")) {
                                            LifeRingApplication
                                                    .getInstance()
                                                    .sendBroadcast(
                                                            new Intent(
                                                                    "com.lornevex.android.private.ACTION_CONFERENCE_CALL")
                                                                    .putExtra(
                                                                            "url",
                                                                            application
                                                                                    .getConferenceUrl()
                                                                                    + SessionManager
                                                                                    .getOwnTrack().getAddress()
                                                                                    .getValue()));
                                        } else {
                                            application.getSessionManager().startCall(
                                                    commandMessage);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }
    }

    public void handleGroundAmplify(Packet amplifyPacket,
                                     AppConstants.MessageOrigin messageOrigin) {
        if (amplifyPacket != null
                && amplifyPacket.getType() == MessageProtocol.MsgType.MSG_GRND_AMPLIFY
                && amplifyPacket.getPayload() instanceof GroundAmplifyMessage) {
            LifeRingApplication.getInstance().getSessionManager().onGroundAmplify(amplifyPacket, messageOrigin);
        }
    }

    public String getSessionToken() {
        // The envelope carries the token as a number; before one is given it is 0, not "null".
        String token = LifeRingApplication.getInstance().getSessionToken();
        return token == null ? "0" : token;
    }

    /**
     * A database record is shown on both maps unless it is an ID_SUSPECT TT_SPACE record whose
     * name starts with "ABCDE". A native map failure is swallowed and does not stop the web map
     * update.
     */
    public void handleDbContent(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_DB_CONTENT
                && packet.getPayload() instanceof DbContentMessage) {
            DbContentMessage dbContentMessage = (DbContentMessage) packet
                    .getPayload();

            try {
                boolean keepOffMaps = false;

                if (dbContentMessage != null) {
                    DBRecord dbRecord = dbContentMessage.getMessage();

                    if (dbRecord != null) {
                        if (dbRecord.getAffiliation() == AppConstants.AffiliationType.ID_SUSPECT) {
                            if (dbRecord.getTrackType() == AppConstants.TrackType.TT_SPACE) {
                                if (dbRecord.getName() != null && dbRecord.getName().startsWith("ABCDE")) {
                                    keepOffMaps = true;
                                }
                            }
                        }
                    }
                }

                // The web map call sits in the outer try, so its failure is swallowed as well.
                if (!keepOffMaps) {
                    try {
                        application.getNativeMap().updateObject((Object) dbContentMessage.getMessage());
                    } catch (Exception ex) {
                    }
                    application.getWebMap().updateRecord(dbContentMessage.getMessage());
                }
            } catch (Exception ex) {
            }
            application.getSettings().getOwnerUid().equals(dbContentMessage.getSender().getValue());
        }
    }

    /**
     * A track report goes to the session manager, then sets the report-pending flag and broadcasts
     * that a report arrived.
     */
    public void handleTrackReport(Packet packet,
                                   AppConstants.MessageOrigin messageOrigin) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_TRACK_REPORT
                && packet.getPayload() instanceof TrackReportMessage) {
            LifeRingApplication.getInstance().getSessionManager().onTrackReport(packet, messageOrigin);
            LifeRingMain.setReportPending(true);
            LifeRingApplication.getInstance().sendBroadcast(new Intent(
                    "com.lornevex.android.private.ACTION_REPORT_RECEIVED"));
        }
    }

    public void handleDbRecResponse(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_DB_REC_RESPONSE
                && packet.getPayload() instanceof DBRecordResponseMessage) {
            DBRecordResponseMessage dbResponse = (DBRecordResponseMessage) packet
                    .getPayload();

            // When the uid is blank or contains a run of 32 zeros, and DBLocal has no entry for
            // this service type and name, a DbTable is built for them around the own position. The
            // record then goes to both maps either way, each failure swallowed separately.
            if ((dbResponse.getLastRecord().getUuid().trim()
                    .contains("00000000000000000000000000000000") || dbResponse.getLastRecord()
                    .getUuid().trim().equals("")) && (DBLocal.find(
                    dbResponse.getLastRecord().getServiceType(), dbResponse.getLastRecord().getName()) == null)) {
                AppConstants.ServiceType[] serviceTypes = {dbResponse.getLastRecord().getServiceType()};
                new DbTable(SessionManager.getOwnTrack()
                        .getLatitude(), SessionManager.getOwnTrack().getLongitude(),
                        0, 0L, serviceTypes, dbResponse.getLastRecord().getName().trim());
            }
            // The two map updates are separately guarded, so a native map failure still lets the
            // web map receive the record.
            try {
                application.getNativeMap().updateObject((Object) dbResponse.getLastRecord());
            } catch (Exception ex) {
            }
            try {
                application.getWebMap().updateDbRecord(dbResponse.getLastRecord());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The sea amplification is forwarded to the session manager together with its origin.
     */
    public void handleSeaAmplify(Packet amplifyPacket,
                                  AppConstants.MessageOrigin messageOrigin) {
        if (amplifyPacket != null
                && amplifyPacket.getType() == MessageProtocol.MsgType.MSG_SEA_AMPLIFY
                && amplifyPacket.getPayload() instanceof SeaAmplifyMessage) {
            LifeRingApplication.getInstance().getSessionManager().onSeaAmplify(amplifyPacket, messageOrigin);
        }
    }

    /**
     * With the bridge active the bridge's connected and logged-in states decide. Otherwise login
     * state 0 with connection state 2 means connected, which is exactly what processAuthentication
     * sets.
     */
    public boolean isConnected() {
        boolean value = false;
        if (ServiceBridge.isActive()) {
            value = ServiceBridge.isConnected()
                    && ServiceBridge.isLoggedIn() ? true : false;
        } else {
            value = application.getLoginState() == 0
                    && application.getConnectionState() == 2
                    ? true : false;
        }
        return value;
    }

    /**
     * The response's sequence selects the table. For example, with tableCount 7, sequence 3
     * updates DbTable.TABLES entry 3, 7 creates a new DbTable, and 8 or more is ignored.
     */
    public void handleDbResponse(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_DB_RESPONSE
                && packet.getPayload() instanceof DbResponseMessage) {
            DbResponseMessage dbResponse = (DbResponseMessage) packet
                    .getPayload();
            DbTable table = null;
            if (dbResponse.getSequence() < tableCount) {
                table = DbTable.TABLES.get(dbResponse.getSequence());
            } else if (dbResponse.getSequence() == tableCount) {
                table = new DbTable();
            }
            if (table != null)
                table.apply(dbResponse);
        }
    }

    public void handleTrackAmplify(Packet packet,
                                    AppConstants.MessageOrigin messageOrigin) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_TRACK_AMPLIFY
                && packet.getPayload() instanceof TrackAmplifyMessage) {
            LifeRingApplication.getInstance().getSessionManager().onTrackAmplify(packet, messageOrigin);
        }
    }

    /**
     * This is true once handleEcho has run the version check, until setEchoInProgress(false) is
     * called.
     */
    public boolean isRunning() {
        return echoInProgress;
    }

    /**
     * A received spec message goes to the session manager and the data is marked changed.
     */
    public void handleTrackDlspec(Packet trackPacket) {
        if (trackPacket != null
                && trackPacket.getType() == MessageProtocol.MsgType.MSG_TRACK_DLSPEC
                && trackPacket.getPayload() instanceof TrackSpecMessage) {
            LifeRingApplication.getInstance().getSessionManager().onDlSpec(trackPacket);
            markDirty();
        }
    }

    /**
     * The attached-media notice is forwarded to the session manager together with its origin.
     */
    public void handleTrackAttached(Packet attachmentPacket,
                                     AppConstants.MessageOrigin messageOrigin) {
        if (attachmentPacket != null
                && attachmentPacket.getType() == MessageProtocol.MsgType.MSG_TRACK_ATTACHED
                && attachmentPacket.getPayload() instanceof TrackMessage) {
            LifeRingApplication.getInstance().getSessionManager().onTrackAttached(attachmentPacket, messageOrigin);
        }
    }

    /**
     * More than three unanswered heartbeats or reports count as stale. checkRestartLimit acts only
     * past six.
     */
    public boolean isRestartNeeded() {
        return pendingPollCount > 3;
    }

    /**
     * The method runs the post-login sequence after the server answers 'A'. It marks the link
     * logged in and connected, then, unless the transport is UDP_RECEIVE, sends the heartbeat,
     * group refresh, infrastructure query, own position and track request. The finally block
     * clears both watchdog counters even when a step throws.
     */
    public void processAuthentication() {
        try {
            application.setLoginState(0);

            try {
                application.sendBroadcast(new Intent(
                        "RED_MENU_BAR_REMOVE"));
            } catch (Exception ex) {
            }

            application.setConnectionState(2);
            application.onAuthenticated();

            // On UDP_RECEIVE none of the sends, queries or voice restarts run; only the state
            // change and onAuthenticated take effect.
            if (!application.getSettings().getTransportLabel().trim().equals(AppConstants.NetworkRole.UDP_RECEIVE.name().trim())) {
                // Connection type 1 runs every step at once. Other types send the four main
                // requests from a background thread spaced 5 s apart, so the track request comes
                // about 20 s after login.
                if (application.getConnectionType() == 1) {
                    sendHeartbeat();
                    if (application.needsNpanxxQuery() && !application.isListenOnly()) {
                        application.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_DB_QUERY").putExtra(
                                "npanxx", true));
                        application.setNpanxxQuery(false);
                    }
                    try {
                        application.getWhiteboard().clearObjects(new UserId(application.getSettings().getOwnerUid().trim()), 0);
                    } catch (Exception ex) {
                    }
                    refreshAlerts();
                    LifeRingApplication.getInstance().setMapLevel(0.0);
                    LifeRingApplication.getInstance().getSettings().setMapLevel(0);
                    sendInfrastructureQuery();
                    LifeRingApplication.getInstance().getWebMap().updateTrack(SessionManager.getOwnTrack());
                    sendOwnPosition('L', null);

                    LifeRingApplication.getInstance().getSessionManager().requestTracks(new UpperKey("*"));
                    application.sendBroadcast(new Intent("com.lornevex.android.private.MAP_REQUEST_RECEIVED"));

                    // Hub mode makes sure the file transfer service runs, re-sends expired outbox
                    // entries, flushes the outbound queue and forces a full database refresh.
                    if (application.isHubMode()) {
                        if ((FileTransferService.getInstance() == null) || (!FileTransferService.getInstance()
                                .isActive())) {
                            application.startFileTransferService();
                        }

                        LifeRingApplication.getInstance().getOutbox().resendExpired();
                        flushOutboundQueue();
                        DBLocal.setFullRefresh(true);

                        // Only the first login sends group admin action 0 and a refreshing
                        // database query; later logins query without refresh.
                        if (!application.isGroupInitDone()) {
                            application.setGroupInitDone(true);

                            application.getMessageProcessor().sendGroupAdmin(0, 0, 0, null,
                                    null);
                            DBLocal.setFullRefresh(true);

                            application.sendBroadcast(new Intent(
                                    "com.lornevex.android.private.ACTION_DB_QUERY")
                                    .putExtra("fixed_points", true)
                                    .putExtra("reports", true)
                                    .putExtra("refresh", true));
                        } else {
                            application.sendBroadcast(new Intent(
                                    "com.lornevex.android.private.ACTION_DB_QUERY")
                                    .putExtra("fixed_points", true)
                                    .putExtra("reports", true)
                                    .putExtra("refresh", false));
                        }

                    } else {
                        // Outside hub mode, and unless listen-only, binary-enabled clients request
                        // the public or private database by service mode and query fixed points
                        // and reports.
                        if (LifeRingApplication.getInstance().isListenOnly() == false) {
                            if (application.getSettings().isBinaryEnabled()) {
                                if (application.getSettings().getServiceMode() == 0) {
                                    DBLocal.setPublicQuery(true);
                                } else {
                                    DBLocal.setPrivateQuery(true);
                                }
                                application.sendBroadcast(new Intent(
                                        "com.lornevex.android.private.ACTION_DB_QUERY")
                                        .putExtra("fixed_points", true)
                                        .putExtra("reports", true)
                                        .putExtra("refresh", true));
                                // An initial message of 1 to 512 characters triggers a
                                // KeyMgmtMessage whose header id is stored as the own track's
                                // pending ack. When routeMessage later sees that id acknowledged,
                                // it broadcasts that registration is complete and clears the
                                // pending ack.
                                String initialMessage = application.getInitialMessage();
                                if (initialMessage != null
                                        && initialMessage.length() > 0
                                        && initialMessage.length() <= 512) {
                                    BaseMessage chatgram = new KeyMgmtMessage();
                                    SessionManager.getOwnTrack().setPendingAck(
                                            (int) chatgram.getHeader().getId());
                                    sendMessage(chatgram);
                                }
                            }

                            if ((LifeRingApplication.getInstance().getSettings().getForwardingMode() == 2)
                                    && (application.getNativeMap() != null)) {
                                application.getNativeMap().refreshMarkers();
                            }

                            if (application.getSettings().getVoiceBackend() ==
                                    AppConstants.VoiceBackend.MUMBLE) {
                                application.connectMumble();
                            }
                        }
                    }
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sendHeartbeat();
                                Thread.sleep(5000L);
                                refreshAlerts();
                                Thread.sleep(5000L);
                                LifeRingApplication.getInstance().setMapLevel(0.0);
                                sendInfrastructureQuery();
                                Thread.sleep(5000L);
                                sendOwnPosition('L', null);
                                Thread.sleep(5000L);
                                LifeRingApplication.getInstance().getSessionManager().requestTracks(new UpperKey("*"));
                            } catch (Exception ex) {
                            }
                        }
                    }.start();
                }

                // Voice is restarted only when it is both enabled and configured. Manual-transmit
                // mode gets an update broadcast with mode 3.
                if (LifeRingApplication.getInstance().voiceEnabled && application.voiceConfigured) {
                    application.restartVoice();
                }

                if (LifeRingApplication.getInstance().isManualTransmit()) {
                    LifeRingApplication.getInstance().sendBroadcast(
                            new Intent("com.lornevex.android.private.ACTION_MANUAL_XMIT_UPDATE")
                                    .putExtra("mode", 3));
                }

            }
        } catch (Exception ex) {
            Log.e("processAuthentication", ex.getMessage());
        } finally {
            retryCount = 0;
            pendingPollCount = 0;
        }

    }

    public void ignoreMessage(Packet packet) {
    }

    public void handleTrackPosition(Packet positionPacket,
                                     AppConstants.MessageOrigin messageOrigin) {
        if (positionPacket != null
                && positionPacket.getType() == MessageProtocol.MsgType.MSG_TRACK_POSITION
                && positionPacket.getPayload() instanceof TrackReport) {
            LifeRingApplication.getInstance().getSessionManager().onTrackPosition(positionPacket, messageOrigin);
        }

    }

    /**
     * The flag tells the application that shown data changed and needs a refresh.
     */
    public void markDirty() {
        LifeRingApplication.getInstance().dataChanged = true;
    }

    /**
     * Each echo measures the round trip, reports status type 3, clears the poll counter and
     * flushes the inbound queue. The first echo also compares the app version with the server's.
     */
    public void handleEcho(Packet echoPacket) {
        if (echoPacket != null
                && echoPacket.getType() == MessageProtocol.MsgType.MSG_ECHO
                && echoPacket.getPayload() instanceof EchoMessage)

        {
            EchoMessage echoMessage = (EchoMessage) echoPacket
                    .getPayload();

            // The echo header's timestamp is the id updateElapsed matches against startTimer's
            // value.
            updateElapsed(echoMessage.getHeader().getTimestamp());
            application.getMessageProcessor().sendStatus(3);
            pendingPollCount = 0;
            AppVersion releaseVersionRecord = LifeRingApplication
                    .getInstance().getAppVersion();

            // The version check runs once, because the flag stays set afterwards. A result of 1
            // disconnects, marks the login failed and broadcasts an update notice; 2 only
            // broadcasts a notice asking to update.
            if (!isRunning()) {
                setEchoInProgress(true);
                int versionDelta = releaseVersionRecord.compareVersion(echoMessage.getPayload());

                if (versionDelta > 0) {
                    if (versionDelta == 1) {
                        application.disconnect();
                        application.setLoginFailed(true);
                        application
                                .sendBroadcast(new Intent(
                                        "com.lornevex.android.private.VERSION")
                                        .putExtra("shutdown", false)
                                        .putExtra(
                                                "msg",
                                                application
                                                        .getString(R.string.version_update_available)
                                                        + application
                                                        .getString(R.string.change_server_or_update)
                                                        + application
                                                        .getString(R.string.current_version)
                                                        + releaseVersionRecord
                                                        .getName()
                                                        + "\n"
                                                        + application
                                                        .getString(R.string.server_version)
                                                        + echoMessage.getPayload()
                                                        .getName()));

                    } else if (versionDelta == 2) {
                        application
                                .sendBroadcast(new Intent(
                                        "com.lornevex.android.private.VERSION")
                                        .putExtra("shutdown", false)
                                        .putExtra(
                                                "msg",
                                                application
                                                        .getString(R.string.version_update_available)
                                                        + application
                                                        .getString(R.string.please_update_convenience)
                                                        + application
                                                        .getString(R.string.current_version)
                                                        + releaseVersionRecord
                                                        .getName()
                                                        + "\n"
                                                        + application
                                                        .getString(R.string.server_version)
                                                        + echoMessage.getPayload()
                                                        .getName()));
                    }
                }
            }

            // Database state is told about the echo before queued inbound data is released by the
            // flush.
            DBLocal.onEcho();
            flushInboundQueue();
        }
    }

    /**
     * The method sends an EchoMessage carrying the version info and counts it as pending. It is
     * skipped on the BROADCAST transport or when listen-only.
     */
    public void sendHeartbeat() {
        try {
            String transportLabel = application.getSettings().getTransportLabel();
            if ((transportLabel != null && transportLabel.equals(AppConstants.NetworkRole.BROADCAST.name().trim()))
                    || application.isListenOnly()) {
                return;
            }

            // The limit is checked before the count grows. Starting from 0, the eighth heartbeat
            // without an echo sees a count of 7 and restarts the service, and the echo is still
            // sent afterwards.
            checkRestartLimit();
            EchoMessage echoMessage = new EchoMessage();
            echoMessage.setHeader(buildEnvelope(false));
            echoMessage.setPayload(LifeRingApplication.getInstance().getVersionInfo());
            pendingPollCount++;
            sendMessage(echoMessage);
        } catch (Exception ex) {
        }
    }

    /**
     * File transfer status reports take one of three paths. Statuses other than 'C' and 'I' are
     * failures: map transfers stop the map request and show a toast, and failed own photos are
     * reported. Completed non-map transfers of type 'P' are queued for download. Type 'G' only
     * raises a received alert.
     */
    public void handleFileXfer(Packet filePacket) {
        if (filePacket != null
                && filePacket.getType() == MessageProtocol.MsgType.MSG_FILEXFER
                && filePacket.getPayload() instanceof FileTransferMessage) {
            FileTransferMessage fileTransferMessage = (FileTransferMessage) filePacket
                    .getPayload();
            char transferStatus = fileTransferMessage.getStatus();

            // Status 'I' is neither failure nor completion and is ignored.
            if (transferStatus != 'C') {
                if (transferStatus != 'I') {
                    if (fileTransferMessage.getMediaType() == AppConstants.MediaType.MAP) {
                        LifeRingApplication
                                .getInstance()
                                .getMapRequestManager()
                                .setProcessing(false);
                        LifeRingApplication.getInstance().showMessage(String.format(
                                "File transfer:  the file transfer [%c] for"
                                        + " [%s]\n failed with status [%c]",
                                Character.valueOf(fileTransferMessage.getTransferType()),
                                fileTransferMessage.getFileName(),
                                Character.valueOf(fileTransferMessage.getStatus())),
                                Toast.LENGTH_LONG, 'W',
                                "FileTransferMessage",
                                true);
                    } else if (fileTransferMessage.getMediaType() == AppConstants.MediaType.PHOTO
                            && application.getSettings().getOwnerUid().equals(fileTransferMessage.getSender().getValue())) {
                        TrackFile ownPosition = SessionManager.getOwnTrack();
                        application.reportMediaFailure(ownPosition.getDetails()
                                .getPhotoName(), 'P',
                                ownPosition.getTrackNumber());
                    }
                }
            } else if (fileTransferMessage.getMediaType() != AppConstants.MediaType.MAP) {
                char transferMode = fileTransferMessage.getTransferType();

                if (transferMode != 'G') {
                    // A 'P' transfer is queued only if its file name is not already in the
                    // transfer queue, so a repeated notice does not queue a second download.
                    if (transferMode == 'P' && !LifeRingApplication.getInstance().getFileTransferQueue().contains(
                            fileTransferMessage.getFileName())) {
                        try {
                            TrackFile requestItem = LifeRingApplication
                                    .getInstance()
                                    .getSessionManager()
                                    .findTrack(
                                            fileTransferMessage.getSender(),
                                            fileTransferMessage.getTrackNumber());
                            // The entry's date is the media timestamp from the matched track when
                            // the track has an address; otherwise the message's own timestamp is
                            // used.
                            long transferTime = (requestItem != null)
                                    && (requestItem.getAddress() != null)
                                    ? requestItem.getDetails().getMediaTimestamp(fileTransferMessage.getMediaType())
                                    : fileTransferMessage.getTimestamp();

                            Transfer queueEntry = new Transfer();

                            queueEntry.setKind(Kind.GENERAL);
                            queueEntry.setTrailer(new ShortText(
                                    fileTransferMessage.getSender().getValue()));
                            queueEntry.setChecksum(fileTransferMessage.getFileName());
                            // The queue header is the reply address chosen by resolveAddress; the
                            // received-messages entry below reuses it.
                            queueEntry.setHeader(resolveAddress(fileTransferMessage, requestItem));
                            queueEntry.setMarkerKind(AppConstants.mediaTypeCode(fileTransferMessage.getMediaType()));
                            queueEntry.setMarkerIndex(requestItem != null ? requestItem.getTrackNumber() : -1);
                            // The queued entry is stored with mode (marker suffix) 'G', whatever mode arrived.
                            queueEntry.setMarkerSuffix('G');
                            queueEntry.setDescription(fileTransferMessage.getComment());
                            queueEntry.setDate(new Date(transferTime));

                            // The size is set only when positive and is narrowed to int.
                            if (fileTransferMessage.getSizeBytes() > 0L) {
                                queueEntry.setSize((int) fileTransferMessage.getSizeBytes());
                            }

                            char mediaCode = AppConstants.mediaTypeCode(fileTransferMessage.getMediaType());

                            // Each media code stores the file under the sender's id inside the
                            // transfer directory. A photo for track number 0 goes to the sender's
                            // "profile" path. Codes other than A, V, P and F leave descriptor and
                            // title unset.
                            if (mediaCode == 'A') {
                                queueEntry.setDescriptor(new BoundedName(
                                        fileTransferMessage.getSender().getValue()));
                                queueEntry.setTitle(localTransferPath(
                                        fileTransferMessage.getSender().getValue()));
                            } else if (mediaCode == 'V') {
                                AppConstants.videoDir.getAbsolutePath();
                                queueEntry.setDescriptor(new BoundedName(
                                        fileTransferMessage.getSender().getValue()));
                                queueEntry.setTitle(localTransferPath(
                                        fileTransferMessage.getSender().getValue()));
                            } else if (mediaCode == 'P') {
                                if (fileTransferMessage.getTrackNumber() == 0) {
                                    queueEntry.setDescriptor(new BoundedName(
                                            fileTransferMessage.getSender().getValue()
                                                    + "/profile"));
                                    queueEntry.setTitle(localTransferPath(
                                            fileTransferMessage.getSender().getValue()
                                                    + "/profile"));
                                } else {
                                    queueEntry.setDescriptor(new BoundedName(
                                            fileTransferMessage.getSender().getValue()));
                                    queueEntry.setTitle(localTransferPath(
                                            fileTransferMessage.getSender().getValue()));
                                }
                            } else if (mediaCode == 'F') {
                                queueEntry.setDescriptor(new BoundedName(
                                        fileTransferMessage.getSender().getValue()));
                                queueEntry.setTitle(localTransferPath(
                                        fileTransferMessage.getSender().getValue()));
                            }

                            // Any exception before this point, including a path rejected by
                            // localTransferPath, returns without queueing the transfer.
                            LifeRingApplication.getInstance().getFileTransferQueue().add(queueEntry);

                            PendingTransfer incomingEntry = new PendingTransfer(
                                    fileTransferMessage.getFileName(),
                                    fileTransferMessage,
                                    Boolean.valueOf(false));

                            ArrayList<PendingTransfer> sessionEntries = LifeRingApplication.getInstance().getPendingTransfers();

                            if (sessionEntries != null) {
                                sessionEntries.add(incomingEntry);
                            }
                            // Filed in the mailbox by handleTransferUpdate once the download is done.
                            LifeRingApplication.getInstance().getReceivedMessages().add(new app.messages.SessionEntry(
                                    queueEntry.getHeader().getValue(), fileTransferMessage, false));
                        } catch (Exception ex) {
                            return;
                        }
                    }
                } else {
                    // Completed 'G' transfers raise the photo alert for photos and audio and the
                    // video alert for video; other media types do nothing.
                    switch (fileTransferMessage.getMediaType()) {
                        case PHOTO:
                        case AUDIO:
                            LifeRingApplication.getInstance().raiseAlert(AppConstants.AlertType.PHOTO_RECEIVED, false);
                            break;
                        case VIDEO:
                            LifeRingApplication.getInstance().raiseAlert(AppConstants.AlertType.VIDEO_RECEIVED, false);
                            break;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * The method sends a GroupMessage listing every subscribed group, refreshing their timeouts.
     * For DISTRESS LITE users it adjusts the visibility of the preferred group. It is skipped on
     * the BROADCAST transport or when listen-only.
     */
    public void refreshAlerts() {
        try {
            String transportLabel = application.getSettings().getTransportLabel();
            boolean skipTransport = false;

            if ((transportLabel != null &&
                    transportLabel.equals(AppConstants.NetworkRole.BROADCAST.name().trim()))
                    || (application.isListenOnly())) {
                skipTransport = true;
            }

            if (skipTransport) {
                return;
            }

            GroupMessage alertQueryMessage = new GroupMessage();
            alertQueryMessage.setHeader(buildEnvelope(false));

            // With no groups, DISTRESS LITE users and hub mode return early. Others get "TEST" as
            // their default group when none is set, and then send a message with no groups.
            if (LifeRingApplication.getInstance().getGroups().getCount() <= 0) {
                if ((application.getSettings().getFlavor() ==
                        AppConstants.AppFlavor.DISTRESS)
                        && (application.getSettings().getRole() ==
                        AppConstants.UserRole.LITE)) {
                    return;
                }

                if (application.isHubMode()) {
                    return;
                }

                if ((application.getSettings().getFlavor() ==
                        AppConstants.AppFlavor.DISTRESS)
                        && (application.getSettings().getRole() ==
                        AppConstants.UserRole.LITE)) {
                    return;
                }

                String callBackPref = application.getSettings().getDefaultGroup();

                if (callBackPref == null || callBackPref.length() <= 0) {
                    callBackPref = "TEST";
                }

                application.getSettings().setDefaultGroup(callBackPref);
            }

            boolean rewriteBuffer = false;

            for (int i = 0; i < LifeRingApplication.getInstance().getGroups()
                    .getCount(); ++i) {
                GroupInfo groupInfo = LifeRingApplication.getInstance()
                        .getGroups().get(i);

                // A failure on one group is swallowed so the remaining groups are still added.
                if (groupInfo != null && groupInfo.isSubscribed()) {
                    try {
                        int alertTtlMultiplier = application.getSettings().getGroupAlertMultiplier();

                        if (alertTtlMultiplier > 0) {
                            groupInfo.setTimeout((long) alertTtlMultiplier);
                        }

                        String devicePreferredGroup = application.getSettings().getDefaultGroup();

                        // For DISTRESS LITE users, the group whose label matches the preferred
                        // group, or "TEST" when none is set, decides the own track's type. A
                        // default-typed own track becomes PERSON and hides the group, while any
                        // other type makes the group visible.
                        if ((((application.getSettings()
                                .getFlavor() ==
                                AppConstants.AppFlavor.DISTRESS) && (application
                                .getSettings().getRole() ==
                                AppConstants.UserRole.LITE))
                                && (groupInfo
                                .getLabel()
                                .getText()
                                .toUpperCase()
                                .trim()
                                .equals(
                                        (devicePreferredGroup != null && devicePreferredGroup
                                                .trim().length() > 0) ? devicePreferredGroup
                                                .trim().toUpperCase()
                                                : "TEST".toUpperCase())))) {
                            TrackFile originItem = SessionManager.getOwnTrack();

                            if (originItem != null && originItem.getDetails().getSpecific().isDefaultType()) {
                                originItem
                                        .getDetails()
                                        .getSpecific()
                                        .setTypeName("PERSON");
                                groupInfo
                                        .setVisible(false);
                                rewriteBuffer = true;
                            } else if (originItem != null
                                    && originItem.getDetails()
                                    .getSpecific().isDefaultType() == false) {
                                groupInfo
                                        .setVisible(true);
                            }
                        }

                        alertQueryMessage.addGroup2(groupInfo);
                    } catch (Exception e) {
                    }
                }
            }

            sendMessage(alertQueryMessage);

            // The own track is saved after the send, and only when its type was changed above.
            if (rewriteBuffer) {
                SessionManager.getOwnTrack().save();
            }
        } catch (Exception ex) {
        }
    }

    public void handleUnknown(Packet packet) {
        if (packet != null
                && (packet.getPayload() instanceof BaseMessage == false || packet
                .getType() == MessageProtocol.MsgType.MSG_UNKNOWN)
                && packet.getPayload() instanceof BaseMessage) {
            ((BaseMessage) packet.getPayload()).getRawType();
        }
    }

    /**
     * The method asks for infrastructure data with type 1 and version 3. handleInfrastructure
     * applies the answer, and the query is skipped on the BROADCAST transport or when listen-only.
     */
    public void sendInfrastructureQuery() {
        String postId = application.getSettings().getTransportLabel();
        if ((postId != null && postId.equals(AppConstants.NetworkRole.BROADCAST.name()
                .trim())) || (application.isListenOnly())) {
            return;
        }

        InfrastructureMessage query = new InfrastructureMessage();
        query.setHeader(buildEnvelope(false));
        query.setType(1);
        query.setVersion(3);
        sendMessage(query);
    }

    /**
     * Group admin action 4 hands a join request to the mailbox sender. Action 7 removes an invite
     * when an invite id is present, or in hub mode records a declined join and refreshes groups.
     * Other actions are accepted without effect.
     */
    public void handleGroupAdmin(Packet packet) {
        boolean isValid = false;

        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_GROUP_ADMIN
                && packet.getPayload() instanceof GroupAdminMessage) {
            GroupAdminMessage groupAdmin = (GroupAdminMessage) packet.getPayload();
            isValid = true;
            switch ((int) (groupAdmin.getAction())) {
                case 4:
                    application.getMessageSender().handleJoinRequest(groupAdmin);
                    break;

                case 7: {
                    if (groupAdmin.getInviteId() > 0L) {
                        GroupManager.getInstance().removeInvite(groupAdmin.getGroup().getText(),
                                groupAdmin.getGroupId());
                    } else if (groupAdmin.getDeclineId() > 0L && application.isHubMode()) {
                        GroupManager.getInstance().declineJoin(groupAdmin.getGroup().getText(),
                                groupAdmin.getGroupId(), (int) groupAdmin.getDeclineId());
                        refreshAlerts();
                    }

                    Log.d(logTag,
                            "MessageProcessor::processGroupAdminMessage -- GROUP_DECLINE_JOIN_ATTRIB");
                }
                break;
            }

        }

        if (!isValid)
            Log.d(logTag,
                    String.format(
                            "%s - GroupAdminMessage - invalid message or type",
                            simpleName));

    }

    /**
     * Layout 2 adds one group and notifies GroupManager, and layout 3 adds a group per member. Any
     * valid response is then broadcast so waiting screens refresh; errors are swallowed.
     */
    public void handleGroupResponse(Packet packet) {
        try {
            if (packet != null
                    && packet.getType() == MessageProtocol.MsgType.MSG_GROUP_RESPONSE
                    && packet.getPayload() instanceof GroupResponse) {
                GroupResponse groupResponse = (GroupResponse) packet.getPayload();

                switch (groupResponse.getLayout()) {
                    case 2:
                        application.getGroups().add(new GroupInfo(groupResponse));
                        GroupManager.getInstance().onGroupResponse(groupResponse);
                        break;

                    case 3:
                        for (GroupResponse.GroupMember member : groupResponse.getMembers())
                            application.getGroups()
                                    .add(new GroupInfo(member));
                        break;
                }
                // The group screens waiting on their refresh show the answer.
                application.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_GROUP_REQUEST_RECEIVED"));

            } else
                Log.d(logTag,
                        String.format(
                                "%s - GroupResponseMessage - invalid message or type",
                                simpleName));
        } catch (Exception ex) {
        }
    }

    /**
     * The method returns false after restarting the service when connection type 1 has more than
     * six pending polls, and true otherwise. Other connection types never restart here.
     */
    public boolean checkRestartLimit() {
        boolean result = true;
        if (application.getConnectionType() == 1) {
            boolean restart = false;

            if (pendingPollCount > 6) {
                restart = true;
            }
            if (restart) {
                retryCount = 0;
                pendingPollCount = 0;
                result = false;
                ++totalRestarts;
                restartService();
            }
        }
        return result;
    }

    /**
     * Infrastructure answers with version 1 or more set the map level from the sequence. A
     * positive level resets local database state, refreshes markers, queries the database and
     * recenters the map on the own position. A length field is taken as kilobytes: 512 becomes a
     * 524288-byte file limit.
     */
    public void handleInfrastructure(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_INFRASTRUCTURE
                && packet.getPayload() instanceof InfrastructureMessage) {
            InfrastructureMessage infra = (InfrastructureMessage) packet
                    .getPayload();
            if (infra.getVersion() >= 1) {
                LifeRingApplication.getInstance().setMapLevel((double) infra.getSequence());
                LifeRingApplication.getInstance().getSettings()
                        .setMapLevel(infra.getSequence());

                if (infra.getSequence() > 0) {
                    try {
                        LifeRingApplication.getInstance().setMapUpdating(false);
                        DBLocal.reset();
                        application.refreshMarkers();
                        application
                                .sendBroadcast(new Intent(
                                        "com.lornevex.android.private.ACTION_DB_QUERY")
                                        .putExtra("fixed_points", true)
                                        .putExtra("reports", true)
                                        .putExtra("refresh", true));
                        application
                                .getNativeMap()
                                .centerOn(new GeoPoint(SessionManager.getOwnTrack()
                                        .getLatitude(), SessionManager.getOwnTrack()
                                        .getLongitude()), LifeRingApplication
                                        .getInstance().getRange());
                    } catch (Throwable th) {
                    }

                    // The updating flag is set back to true after the refresh, even if a step
                    // above threw.
                    LifeRingApplication.getInstance().setMapUpdating(true);
                } else {
                    application
                            .getNativeMap()
                            .centerOn(new GeoPoint(SessionManager.getOwnTrack().getLatitude(),
                                    SessionManager.getOwnTrack().getLongitude()), LifeRingApplication
                                    .getInstance().getRange());
                }

                if (infra.getLengthField() > 0) {
                    application.getSettings().setMaxFileSize(
                            (long) (infra.getLengthField() * 1024));
                    application.setMaxFileSize(
                            (long) (infra.getLengthField() * 1024));
                    application.getSettings().save();
                    application.saveSettings();
                }

                markDirty();

                // The PTT group join runs last so it follows the new map level and limits.
                requestPttGroup('A', application.isPttEnabled());
            }
        }
    }

    /**
     * Key management messages are dispatched by channel. 8 installs a web map key, 0 and 3
     * configure voice, 1 sets the maps path, 4 configures the media server, 6 applies a server
     * setting and 7 stores an access token. Every channel except 8 marks the data as changed.
     */
    public void handleKeyMgmt(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_KEYMGMT
                && packet.getPayload() instanceof KeyMgmtMessage) {
            KeyMgmtMessage keyMgmt = (KeyMgmtMessage) packet
                    .getPayload();
            if (keyMgmt.getChannel() == 8) {
                if (application.isEncryptionEnabled() == true) {
                    if (keyMgmt.getProtocolVersion() >= 2
                            && keyMgmt.getStatus() == 0) {
                        String keyId = keyMgmt.getRole();
                        String seedB64 = keyMgmt.getNote();

                        // The key is accepted only with encryption on, protocol 2 or later and
                        // status 0. The id must be 1 to 31 lowercase letters or digits, and the
                        // seed must be 32 to 511 characters long.
                        if ((keyId != null && keyId
                                .matches("[a-z0-9]{1,31}"))
                                && (seedB64 != null && seedB64.length() >= 32
                                && seedB64.length() <= 511)) {
                            if (application.getWebMap() != null) {
                                application.getWebMap().setKey(keyId, seedB64);
                            }
                        }
                    }
                }

                return;
            }

            if (keyMgmt.getChannel() == 0) {
                LifeRingApplication.getInstance().getSettings()
                        .setVoiceBackend(
                                AppConstants.VoiceBackend.LOUDTALKS
                                        .ordinal());

                LifeRingApplication.getInstance().voiceServer = keyMgmt
                        .getAlias();
                LifeRingApplication.getInstance().voiceUser = keyMgmt.getGroup();
                LifeRingApplication.getInstance().voiceKey = keyMgmt
                        .getRole();
                LifeRingApplication.getInstance().voiceConfigCount++;

                application.voiceConfigured = true;

                // The count has just been incremented, so this authenticates only on the first
                // voice configuration; later ones only store the values.
                if (LifeRingApplication.getInstance().voiceConfigCount < 2) {
                    try {
                        if (LifeRingApplication.getInstance().voiceEnabled
                                && LifeRingApplication.getInstance().voiceServer != null
                                && LifeRingApplication.getInstance().voiceUser != null
                                && LifeRingApplication.getInstance().voiceKey != null) {
                            try {
                                application.getLoudtalks()
                                        .authenticate(application.voiceUser);
                            } catch (Exception ex) {
                            }

                            Log.w(simpleName,
                                    "**************  Loudtalks service starting...");
                        }
                    } catch (Exception ex) {
                        String errorMsg = ex.getMessage();

                        if (errorMsg != null && errorMsg.length() > 0) {
                            Log.e(simpleName,
                                    "**************  Loudtalks"
                                            + " service exception... error = "
                                            + errorMsg);
                        } else {
                            Log.e(simpleName,
                                    "**************  Loudtalks"
                                            + " service exception...");
                        }
                    }
                }
            } else if (keyMgmt.getChannel() == 1) {
                // A server-supplied maps path is used only when no path is set locally, and a
                // redraw is then broadcast.
                if (application.getSettings().getMapsPath() == null) {
                    LifeRingApplication.getInstance().setMapsPath(keyMgmt.getAlias());
                    LifeRingApplication
                            .getInstance()
                            .sendBroadcast(
                                    new Intent(
                                            "com.lornevex.android.private.ACTION_MAPREDRAWREQUEST_UPDATE"));
                } else {
                    Log.w(simpleName, "ignore direct maps path from server");
                }
            } else if (keyMgmt.getChannel() == 3) {
                String mumbleServerAddr = "";

                application.getSettings()
                        .setVoiceBackend(
                                AppConstants.VoiceBackend.MUMBLE
                                        .ordinal());

                try {
                    // The first 12 characters become the address as four three-character groups;
                    // if that fails, the address stays empty. Characters from index 12 onward
                    // become mumblePort.
                    mumbleServerAddr = formatAddress(keyMgmt.getAlias().substring(0, 12));
                } catch (Exception ex) {
                }

                application.mumbleAddress = mumbleServerAddr;
                application.mumblePort = keyMgmt.getAlias()
                        .substring(12, keyMgmt.getAlias().length());
                application.mumbleKey = keyMgmt.getRole();
                application.voiceConfigCount++;
                application.voiceConfigured = true;
                application.voiceEnabled = true;
                application.restartVoice();
            } else if (keyMgmt.getChannel() == 4) {
                try {
                    // With a media server, the alias is split as host:port and the optional user
                    // and password are stored before connecting. A malformed alias throws into the
                    // catch and nothing connects. Without a media server, only the token is kept.
                    if (application.usesMediaServer()) {
                        String[] tokens = keyMgmt.getAlias()
                                .split(":");

                        application.getSettings().setMediaHost(tokens[0]);
                        application.getSettings().setMediaPort(tokens[1]);

                        if (keyMgmt.getGroup() != null && keyMgmt.getGroup().length() > 0) {
                            application.setMediaUser(keyMgmt.getGroup());
                        }
                        if (keyMgmt.getRole() != null && keyMgmt.getRole().length() > 0) {
                            application.setMediaPassword(keyMgmt.getRole());
                        }
                        application.prepareMediaClient();
                        application
                                .getNetworkClient()
                                .connect(
                                        application.getSettings()
                                                .getMediaHost(),
                                        Integer.parseInt(application.getSettings()
                                                .getMediaPort()),
                                        PlatformType.ANDROID);
                    } else {
                        application.setMediaToken(keyMgmt.getNote());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (keyMgmt.getChannel() != 5) {
                if (keyMgmt.getChannel() == 6) {
                    if (keyMgmt.getAlias() != null && keyMgmt.getAlias().length() > 0) {
                        application.setServerSetting(keyMgmt.getAlias());
                    }

                    if (keyMgmt.getGroup() != null) {
                        keyMgmt.getGroup().length();
                    }
                } else if (keyMgmt.getChannel() == 7) {
                    if (keyMgmt.getNote() != null && keyMgmt.getNote().length() > 0) {
                        application.setAccessToken(keyMgmt.getNote());
                    }
                }
            }

            markDirty();
        }
    }

    /**
     * An available map is handed to the map manager; other packets are logged.
     */
    public void handleMapAvail(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_MAP_AVAIL
                && packet.getPayload() instanceof MapMessage) {
            MapMessage mapMessage = (MapMessage) packet
                    .getPayload();
            application.getMapManager().onMapAvailable(mapMessage);
        } else {
            Log.d(logTag,
                    String.format(
                            "%s - MapMessage - invalid message or type",
                            simpleName));
        }
    }

    /**
     * The processing flag is cleared before the response is handed over, so the map manager can
     * start a new request.
     */
    public void handleMapResponse(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_MAP_RESPONSE
                && packet.getPayload() instanceof MapResponse) {
            MapResponse mapResponse = (MapResponse) packet
                    .getPayload();
            application.getMapRequestManager().setProcessing(false);
            application.getMapManager().onMapResponse(mapResponse);
        }
    }

    /**
     * This is the entry point for received packets. On the UDP_RECEIVE transport only broadcast
     * payloads pass. A packet needs either a bridge packet with a sender address, or a running,
     * logged-in local service. The receive time is recorded, acks are answered and the packet is
     * dispatched by type; any exception is logged instead of escaping.
     */
    public void routeMessage(Packet packet) {
        try {
            if ((packet != null)
                    && (!application.getSettings().getTransportLabel().equals(AppConstants.NetworkRole.UDP_RECEIVE.name()
                    .trim()) || packet.getPayload().isBroadcast())) {
                // Bridge packets are written to the DX log with 'R' before dispatch; a packet
                // without a sender address is dropped.
                if (ServiceBridge.isActive()) {
                    ServiceBridge.isConnected();

                    if (packet.getPayload() == null ||
                            packet.getPayload().getHeader() == null ||
                            packet.getPayload().getHeader().getSenderAddress() == null) {
                        return;
                    }

                    LifeRingApplication.getInstance().getDxLog().addEntry('R',
                            packet.getPayload().getHeader().getSenderAddress().getValue(), packet);
                } else {
                    if ((LongRunningService.isRunning() == false)
                            || (LongRunningService.isLoggedIn() == false)) {
                        return;
                    }
                }

                lastMessageTime = System.currentTimeMillis();

                // In manual-transmit mode, a position arriving more than 10 s after the manual
                // transmit time marks it stale. For example, a transmit time of 1000000 and a
                // timestamp of 1010001 gives diff 1 and stale.
                if (packet != null && LifeRingApplication.getInstance().isManualTransmit()
                        && LifeRingApplication.getInstance().getManualTransmitTime() > 0) {
                    if (packet.getPayload() instanceof OwnPositionMessage) {
                        BaseMessage ownPositionMessage = (OwnPositionMessage) packet
                                .getPayload();
                        if (ownPositionMessage != null) {
                            long diff = ownPositionMessage.getTimestamp()
                                    - (LifeRingApplication.getInstance().getManualTransmitTime() + 10000L);
                            if (diff > 0)
                                LifeRingApplication.getInstance().setManualTransmitStale(true);
                        }
                    } else if (packet.getPayload() instanceof TrackReport) {
                        BaseMessage trackReport = (TrackReport) packet
                                .getPayload();
                        if (trackReport != null) {
                            long diff = trackReport.getTimestamp()
                                    - (LifeRingApplication.getInstance().getManualTransmitTime() + 10000L);
                            if (diff > 0)
                                LifeRingApplication.getInstance().setManualTransmitStale(true);
                        }

                    }
                }
                handleAckRequest(packet);

                switch (packet.getType()) {
                    case MSG_NETUSERS:
                        handleNetUsers(packet);
                        break;

                    case MSG_OWN_POSITION:
                        // Own positions are handled for DISTRESS LITE users, when the forwarding
                        // mode is not 2, or when the native map and its map exist. The && binds
                        // before the last ||.
                        if (((application.getSettings()
                                .getFlavor() == AppConstants.AppFlavor.DISTRESS) && (application
                                .getSettings().getRole() ==
                                AppConstants.UserRole.LITE))
                                || (LifeRingApplication.getInstance().getSettings()
                                .getForwardingMode() != 2
                                || application.getNativeMap() != null
                                && application.getNativeMap()
                                .getMap() != null)) {
                            handleOwnPosition(packet.getPayload(),
                                    AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        }
                        break;

                    case MSG_ECHO:
                        handleEcho(packet);
                        break;

                    case MSG_ACKNOWLEDGE:
                        // Only the ack for the id stored by processAuthentication completes
                        // registration; the pending ack is then set to -1 so it fires once.
                        long ackMsgID = handleAcknowledge(packet);
                        if ((ackMsgID >= 0)
                                && (ackMsgID == SessionManager.getOwnTrack().getPendingAck())) {
                            application
                                    .sendBroadcast(
                                            new Intent(
                                                    "com.lornevex.android.private.ACTION_FCM_REGISTRATION_COMPLETE"));
                            SessionManager.getOwnTrack().setPendingAck(-1);
                        }

                        break;

                    case MSG_TRACK_POSITION:
                        handleTrackPosition(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_TRACK_AMPLIFY:
                        handleTrackAmplify(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_TRACK_ATTACHED:
                        handleTrackAttached(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_ATTACHED_REQUEST:
                        handleAttachedRequest(
                                packet,
                                AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_TRACK_REPORT:
                        handleTrackReport(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_AIR_AMPLIFY:
                        handleAirAmplify(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_SPACE_AMPLIFY:
                        application.getSessionManager().onSpaceAmplify(packet);

                        break;

                    case MSG_GRND_AMPLIFY:
                        handleGroundAmplify(packet,
                                AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_SEA_AMPLIFY:
                        handleSeaAmplify(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_SITE_AMPLIFY:
                        handleSiteAmplify(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_INTEL_AMPLIFY:
                        handleIntelAmplify(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_TEXT_MESSAGE:
                        handleTextMessage(packet, AppConstants.MessageOrigin.MSG_SRC_SERVER);
                        break;

                    case MSG_SIMPLE_POSITION:
                        handleSimplePosition(packet);
                        break;

                    case MSG_POINTER:
                        handlePointer(packet);

                        break;

                    case MSG_DRAWING_SEGMENT:
                        ignoreMessage(packet);

                        break;

                    case MSG_WHITEBOARD:
                        handleWhiteboard(packet);
                        break;

                    case MSG_CHAT_PACKET:
                        handleChatPacket(packet);
                        break;

                    case MSG_COMMAND:
                        handleCommand(packet);
                        break;

                    case MSG_MAP_RESPONSE:
                        handleMapResponse(packet);
                        break;

                    case MSG_MAP_AVAIL:
                        handleMapAvail(packet);
                        break;

                    case MSG_GROUP_ADMIN:
                        handleGroupAdmin(packet);
                        break;

                    case MSG_GROUP_RESPONSE:
                        handleGroupResponse(packet);
                        break;

                    case MSG_FILEXFER:
                        handleFileXfer(packet);
                        break;

                    case MSG_INFRASTRUCTURE:
                        handleInfrastructure(packet);
                        break;

                    case MSG_TRACK_DLSPEC:
                        handleTrackDlspec(packet);
                        break;

                    case MSG_KEYMGMT:
                        handleKeyMgmt(packet);
                        break;

                    case MSG_TRACK_VIDEO:
                        handleTrackVideo(packet);
                        break;

                    case MSG_DB_RESPONSE:
                        handleDbResponse(packet);
                        break;

                    case MSG_DB_REC_RESPONSE:
                        handleDbRecResponse(packet);
                        break;

                    case MSG_DB_CONTENT:
                        handleDbContent(packet);
                        break;

                    case MSG_NOTIFICATION:
                        handleNotification(packet);
                        break;

                    case MSG_OVERLAY:
                        handleOverlay(packet);
                        break;

                    case MSG_BIOMETRIC:
                        handleBiometric(packet);
                        break;

                    default:
                        handleUnknown(packet);
                        break;
                }
            }
        } catch (Exception ex) {
            LogUtil.error(logTag, "Error processing msg: " + ex.getMessage());
        }
    }

    /**
     * Login replies are dispatched on their request type. '.' or 'I' sends the 'J' login, and 'A'
     * runs processAuthentication. 'F', 'B', 'S' and 'V' disconnect and turn voice off, 'X' removes
     * a user and 'Z' marks the login state as not logged in.
     */
    public void handleNetUsers(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_NETUSERS
                && packet.getPayload() instanceof LoginMessage) {
            LoginMessage loginMessage = (LoginMessage) packet.getPayload();

            if (loginMessage != null) {
                switch (loginMessage.getRequestType()) {
                    case '.':
                    case 'I':
                        sendPositionReport('J');
                        break;

                    // A failed authentication is ignored while exiting. Otherwise it marks the
                    // login failed, sets connection state 3 and broadcasts the reason with the
                    // owner uid.
                    case 'F':
                        if (!application.isExiting()) {
                            LifeRingApplication.getInstance().getTransferQueue()
                                    .setConnectionStatus('F');
                            application.setLoginFailed(true);
                            application.disconnect();
                            application.setLoginState(1);
                            application.getSettings().setVoiceBackend(AppConstants.VoiceBackend.NONE.ordinal());
                            application.voiceEnabled = false;
                            application.setConnectionState(3);
                            LogUtil.warn(logTag, "Warning:  failed server authentication");
                            application
                                    .sendBroadcast(new Intent(
                                            "com.lornevex.android.private.LICENSE")
                                            .putExtra("shutdown", false)
                                            .putExtra(
                                                    "msg",
                                                    application
                                                            .getString(R.string.server_auth_failed)
                                                            + application
                                                            .getSettings().getOwnerUid()));
                        }
                        break;

                    case 'L':
                        break;

                    // A version mismatch broadcasts the server's revision for 'S' or version text
                    // for 'V', without setting the failed flag.
                    case 'S':
                    case 'V':
                        application.disconnect();
                        application.setLoginState(1);
                        application.getSettings().setVoiceBackend(AppConstants.VoiceBackend.NONE.ordinal());
                        application.voiceEnabled = false;
                        String version = "";

                        if (loginMessage.getRequestType() == 'S') {
                            version = application
                                    .getString(R.string.svn_version_mismatch)
                                    + loginMessage.getSvnVersion();
                        } else if (loginMessage.getRequestType() == 'V') {
                            version = application
                                    .getString(R.string.version_mismatch)
                                    + loginMessage.getVersionText();
                        }

                        LogUtil.warn(logTag, "Warning:  svn/version mismatch");
                        application
                                .sendBroadcast(new Intent(
                                        "com.lornevex.android.private.VERSION").putExtra(
                                        "msg", version));
                        break;

                    case 'X':
                        LifeRingApplication
                                .getInstance()
                                .getSessionManager()
                                .removeUser(loginMessage.getHeader()
                                        .getSenderAddress());
                        break;

                    case 'Z':
                        application
                                .setLoginState(1);
                        break;

                    // A public service is initialised first when the service mode is 0, and its
                    // failure does not block authentication.
                    case 'A':
                        try {
                            if (application.getSettings().getServiceMode() == 0) {
                                application.initPublicService();
                            }
                        } catch (Exception ex) {
                        }

                        processAuthentication();
                        application.isHubMode();
                        break;

                    // 'B' is handled like 'F', but it also clears the stored credentials and
                    // resets the login before broadcasting the duplicate-login notice.
                    case 'B':
                        if (!application.isExiting()) {
                            LifeRingApplication.getInstance().getTransferQueue()
                                    .setConnectionStatus('F');
                            application.setLoginFailed(true);
                            application
                                    .setLoginState(1);
                            application
                                    .clearCredentials();
                            application.getSettings().setVoiceBackend(AppConstants.VoiceBackend.NONE.ordinal());
                            application.voiceEnabled = false;
                            application.resetLogin();
                            application
                                    .setConnectionState(3);
                            LogUtil.warn(logTag,
                                    "Warning:  bumped from server because "
                                            + "phone number or license was reused");
                            application
                                    .sendBroadcast(new Intent(
                                            "com.lornevex.android.private.LICENSE")
                                            .putExtra("shutdown", false)
                                            .putExtra(
                                                    "msg",
                                                    application
                                                            .getString(R.string.duplicate_login)));
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * A type 1 notice naming this device's own address, for a DISTRESS LITE user, stops tracking,
     * sends a final 'F' own position and disconnects.
     */
    public void handleNotification(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_NOTIFICATION
                && packet.getPayload() instanceof NotificationMessage2) {
            NotificationMessage2 msg = (NotificationMessage2) packet
                    .getPayload();
            if (msg != null) {
                if ((msg.getType() == 1)
                        && (application.getSettings().getFlavor() == AppConstants.AppFlavor.DISTRESS)
                        && (application.getSettings().getRole() == AppConstants.UserRole.LITE)) {
                    UpperKey phone = msg.getPhone();
                    if ((phone != null)
                            && (phone.getValue().equals(SessionManager.getOwnTrack().getAddress()
                            .getValue()))) {
                        SessionManager.getOwnTrack().setTracking(false);
                        LifeRingApplication.getInstance().getMessageProcessor()
                                .sendOwnPosition('F', null);
                        LifeRingApplication.getInstance().disconnect();

                    }
                }
            }
        }
    }

    /**
     * Status 1 loads each listed overlay directly. Other statuses download each overlay with a
     * positive end value through requestOverlay and remember its name once in the overlay list.
     * Overlays whose name starts with the owner uid are skipped in both cases.
     */
    public void handleOverlay(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_OVERLAY
                && packet.getPayload() instanceof OverlayMessage) {
            OverlayMessage overlay = (OverlayMessage) packet
                    .getPayload();
            if (overlay != null) {
                ArrayList<OverlayMessage.OverlayEntry> overlayEntries = overlay.getEntries();
                int overlay_service = overlay.getStatus();
                if (overlay_service == 1) {
                    for (int i = 0; i < overlayEntries.size(); i++) {
                        OverlayMessage.OverlayEntry overlayEntry = overlayEntries.get(i);
                        if (overlayEntry != null) {
                            if (overlayEntry.getData() != null) {
                                if (overlayEntry.getData().getText() != null) {
                                    String overlayFile = overlayEntry.getData()
                                            .getText();
                                    if (overlayFile.startsWith(application
                                            .getSettings().getOwnerUid()) == false) {
                                        application.getWebMap().removeTgOverlay(overlayFile);
                                        application.loadOverlay(overlayFile);
                                    }

                                }
                            }
                        }
                    }
                } else {
                    overlay.getCategory();
                    for (int i = 0; i < overlayEntries.size(); i++) {
                        OverlayMessage.OverlayEntry overlayEntry = overlayEntries.get(i);
                        if (overlayEntry != null) {
                            if (overlayEntry.getData() != null) {
                                String overlayFile = overlayEntry.getData()
                                        .getText();
                                if (overlayFile != null
                                        && overlayFile.equals("")) {
                                    if ((overlayEntry.getEnd() == 1L)
                                            || (overlayEntry.getEnd() == 0L)) {
                                        overlayFile.equals(application.getSettings().getOwnerUid());
                                    }
                                    TruncatedText truncatedText = new TruncatedText();
                                    truncatedText.setText("");
                                    overlayEntry.setData(truncatedText);
                                }
                            }
                        }
                    }
                    for (int i = 0; i < overlayEntries.size(); i++) {
                        OverlayMessage.OverlayEntry overlayEntry = overlayEntries.get(i);
                        if (overlayEntry != null) {
                            if (overlayEntry.getData() != null) {
                                String overlayFile = overlayEntry.getData()
                                        .getText();
                                if (overlayFile != null
                                        && overlayEntry.getEnd() > 0L) {
                                    if (overlayFile.startsWith(application
                                            .getSettings().getOwnerUid()) == false) {
                                        // The entry's end value is passed as the file size and its
                                        // start value as the revision.
                                        requestOverlay(overlayFile,
                                                overlayEntry.getEnd(),
                                                overlayEntry.getStart());
                                        if (application.getOverlayFiles()
                                                .contains(overlayFile) == false) {
                                            application.getOverlayFiles()
                                                    .add(overlayFile);
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * A map page asks for a geodata grant. The grant service is outside this program, so no grant
     * is issued: the request stays unanswered, as with a service that refuses it.
     */
    public void requestGeoDataGrant(app.protocol.message.GrantRequest request) {
        LogUtil.debug(logTag, String.format("%s - geodata grant request [%s] not granted", simpleName,
                request == null ? "" : request.getRequestId()));
    }

    /**
     * The pointer packet is forwarded to the session manager.
     */
    public void handlePointer(Packet pointerPacket) {
        if (pointerPacket != null
                && pointerPacket.getType() == MessageProtocol.MsgType.MSG_POINTER
                && pointerPacket.getPayload() instanceof PointerMessage) {
            LifeRingApplication.getInstance().getSessionManager()
                    .onPointer(pointerPacket);
        }
    }

    public void handleSimplePosition(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_SIMPLE_POSITION) {
            boolean handled = packet.getPayload() instanceof PositionMessage;
        }
    }

    /**
     * The video track message is handed to TrackVideoMessage's static dispatch.
     */
    public void handleTrackVideo(Packet packet) {
        if (packet != null
                && packet.getType() == MessageProtocol.MsgType.MSG_TRACK_VIDEO
                && packet.getPayload() instanceof TrackVideoMessage) {
            TrackVideoMessage.dispatch((TrackVideoMessage) packet
                    .getPayload());
        }
    }

    /**
     * A whiteboard segment is stored only when its sender's track is known and the segment number
     * is at or above the track's drawing index, which the ERASEDWG handling sets. It is then drawn
     * on the active map.
     */
    public void handleWhiteboard(Packet packet) {
        try {
            if (packet != null
                    && packet.getType() == MessageProtocol.MsgType.MSG_WHITEBOARD
                    && packet.getPayload() instanceof DrawingSegmentMessage) {
                DrawingSegmentMessage segment = (DrawingSegmentMessage) packet
                        .getPayload();
                TrackFile senderTrack = LifeRingApplication
                        .getInstance().getSessionManager()
                        .findTrack(segment.getSender());
                if (senderTrack != null) {
                    if (senderTrack.getDrawingIndex() <= segment.getDrawingNumber())

                        LifeRingApplication.getInstance().getDrawingStore()
                                .add(segment);
                }
                try {
                    // Forwarding mode 2 resets the board and redraws the native map with just this
                    // segment. Mode 0 sends it to the web map and keeps it in the web map's
                    // drawing list.
                    if (((LifeRingApplication.getInstance().getSettings()
                            .getForwardingMode() == 2)
                            && (application.getNativeMap() != null))) {

                        Whiteboard.resetBoard();
                        application.getNativeMap().clearDrawings();
                        application.getNativeMap().addSegment(segment);
                    } else if (((LifeRingApplication.getInstance().getSettings()
                            .getForwardingMode() == 0)
                            && (application.getWebMap() != null))) {

                        application.getWebMap().sendDrawing(segment);

                        application.getWebMap().getDrawings()
                                .add(segment);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        } catch (Exception ex) {
        }
    }

}
