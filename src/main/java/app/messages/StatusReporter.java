/*
 * Tracks one-character status codes for network, location, transfer, relay, emergency, beacon and
 * bluetooth, plus a bitmask of pending message kinds. It renders them as a text status line,
 * action-bar icons, tooltips and a system notification. buildStatusLine and getStatusIcons first
 * refresh the derived codes from LifeRingApplication in a fixed order: network, location,
 * emergency, then the notification, which reads the network and emergency codes. buildStatusLine
 * then clears every code except the message flags and the title, so a code set through a setter
 * appears in one line only. Message flags stay until a tooltip read or a clear alias removes them,
 * and the transfer calls are forwarded to the application's file transfer queue.
 */
package app.messages;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.DistressEmergencyActivity;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.LongRunningService;
import com.lornevex.android.apps.lifering.groupdistress.R;
import app.fields.FieldParser;
import app.fields.ServiceBridge;

import java.util.HashMap;
import java.util.Locale;

public class StatusReporter {

	private final static String className = StatusReporter.class.getSimpleName();
	private final static String logTag = AppConstants.appTag;

	private LifeRingApplication app = LifeRingApplication.getInstance();
	
	private String	title;

	private char	transferStatus;
	private char	connectionStatus;
	private char 	gpsStatus;
	private char 	relayStatus;
	private char	extraStatus;
	private char	bluetoothStatus;
	private char	sourceStatus;
	/**
	 * Bitmask of pending message kinds: 0x01 userlog ('u'), 0x02 chat ('m'), 0x04 message ('M');
	 * resetStatus leaves it untouched.
	 */
	private char	messageFlags;
	private char	emergencyStatus;
	private char	beaconStatus;
	/**
	 * Holds 'L' while the bluetooth listener is active; the bluetooth and transfer tooltips and
	 * the bluetooth icon read it.
	 */
	private char	laserTag;


	/**
	 * Starts with the default title and every status code blank.
	 */
	public StatusReporter() {
		super();
		setTitle("");
		resetStatus();
	}

	/***
	 * Descriptive name for supported status codes
	 * @param code
	 * @return
	 */
	private String describeCode(char code) {
		// A code without a word comes back as the bare character, so 'F' yields "F" and a blank
		// yields a single space.
		if (code == 'A') {
			return "Acquire";
		}
		if (code == 'S') {
			return "Server";
		}
		if (code == 'J') {
			return "Join";
		}
		if (code == 'G') {
			return "Gps";
		}
		if (code == 'D') {
			return "InertialNav";
		}
		if (code == 'N') {
			return "Network";
		}
		if (code == 'C') {
			return "Connect";
		}
		return "" + code;
	}

	/**
	 * Update the location provider code
	 *
	 */
	private void updateConnectionCode() {
		// Dead reckoning and network sources take precedence over the GPS state. A GPS that is not
		// ON, COAST or SYNC leaves gpsStatus unchanged, which is blank after a reset.
		if (LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.DEADRECKONING) {
			setGpsStatus('D');
		}
		else if (LifeRingApplication.getInstance().getLocationSource() == AppConstants.LocationSource.NETWORK) {
			setGpsStatus('N');
		}
		else {

			if (!((LifeRingApplication.getInstance().getGpsState() == AppConstants.SourceStatus.ON)
					|| (LifeRingApplication.getInstance().getGpsState() == AppConstants.SourceStatus.COAST)
					|| (LifeRingApplication.getInstance().getGpsState() == AppConstants.SourceStatus.SYNC))) {
				return;
			}

			setGpsStatus('G');
		}
	}

	/**
	 * Tooltip text for an action bar status item
	 * @param actionId
	 * @return
	 */
	public String getActionStatus(int actionId) {

		if (actionId == R.id.action_network) {

			// In local mode the server address and port are left out of the tooltip.
			String statusStr = "";

			if (!app.isLocalMode()) {
				statusStr = "IP: " + LifeRingApplication.getInstance().getConfig().getServerAddress() + " Port: "
						+ LifeRingApplication.getInstance().getConfig().getServerPort() + "\nServer Status: ";
			}
			else {
				statusStr = "Server Status: ";
			}

			char status = getSourceStatus();

			// Only the acquiring and server codes get their word; any other code, such as 'J', 'C'
			// or blank, reads as Not Connected.
			switch (status) {
				case 'A':
					statusStr += describeCode(getSourceStatus());
					break;
				case 'S':
					statusStr += describeCode(getSourceStatus());
					break;
				case 'F':
					statusStr += "Failed to connect";
					break;
				default:
					statusStr += "Not Connected";
			}

			return statusStr;
		}
		else if (actionId == R.id.action_gps) {

			try {

				// If no fix is returned, the call on it throws and the catch returns the bare
				// label.
				TrackFile fix = SessionManager.getCurrentFix();
				AppConstants.SourceStatus source = fix.getProvider();
				char code = getGpsStatus();

				String statusStr = "Location Provider: ";

				// Unless the provider is SYNC or STATIONARY, or the code is dead reckoning or
				// network, only the provider name is shown, e.g. "GPS Status: COAST".
				if ((source != AppConstants.SourceStatus.SYNC) && (source != AppConstants.SourceStatus.STATIONARY)
						&& (code != 'D')
						&& (code != 'N')) {
					statusStr = "GPS Status: " + source.name();
					return statusStr;

				}

				statusStr += describeCode(code);

				statusStr += "\nLat:\t" + String.format(Locale.US, "%.4f", fix.getAvgSpeed());
				statusStr += "\nLon:\t" + String.format(Locale.US, "%.4f", fix.getPeakSpeed());

				return statusStr;

			}
			catch (Exception exc) {
				return "Location Provider: ";
			}
		}
		else if (actionId == R.id.action_emergency) {
			// With no emergency this branch falls through to the final null.
			if (getEmergencyStatus() != ' ') {
				return "Emergency";
			}
		}
		else if (actionId == R.id.action_message) {
			// Reading this tooltip consumes the highest-priority flag. With M and m both pending,
			// the first call reports the message and clears 0x04, and the next call reports the
			// chat.
			char status = getMessageStatus();

			if (status != ' ') {

				// the flag is cleared once it has been reported
				clearMessageFlag(status);

				if (status == 'M') {
					return app.getString(R.string.new_message);
				}
				else if (status == 'm') {
					return "New chat";
				}
				else if (status == 'u') {
					return "New userlog";
				}
			}
		}
		else if (actionId == R.id.action_bluetooth) {
			// Figure out a tooltip for bluetooth...
			char status = getLaserTag();

			if (status == ' ') {
				return null;
			}
			return "Bluetooth Connected";
		}
		else if (actionId == R.id.action_transfer) {
			// Either a non-blank laser tag or an active transfer produces the transfer tooltip.
			char status = getLaserTag();
			char transferStatus = getTransferStatus();

			if ((status == ' ') && (transferStatus == ' ')) {
				return null;
			}
			return "File Transfer in Progress";
		}

		return null;
	}

	/***
	 * Build a status line; the extended flags are included when extended is set
	 * @param extended
	 * @return
	 */
	public String buildStatusLine(boolean extended) {

		// The order matters because updateNotification reads connectionStatus and emergencyStatus
		// directly, so it must run after the network and emergency updates.
		updateNetworkStatus();
		updateConnectionCode();
		updateEmergencyStatus();
		updateNotification();

		StringBuffer statusLine = new StringBuffer();

		String titleStr = getFormattedTitle();

		// The title is left-justified and padded to eight characters, then followed by one space;
		// longer titles are not cut here.
		statusLine.append(String.format("%-8s ", titleStr));

		// One extra space follows the title whenever any code is non-blank.
		if ((getTransferStatus() != ' ') || (getSourceStatus() != ' ') || (getGpsStatus() != ' ') || (getRelayStatus() != ' ') || (getExtraStatus() != ' ')
				|| (getBluetoothStatus() != ' ') || (getMessageStatus() != ' ') || (getEmergencyStatus() != ' ') || (getBeaconStatus() != ' ') || (getLogStatus() != ' ')) {
			statusLine.append(" ");
		}
		// Example: with title LifeRing, connection 'S', GPS 'G' and nothing else, the plain line
		// is "LifeRing   Server Gps  ".
		statusLine.append(getTransferStatus());
		statusLine.append(describeCode(getSourceStatus()) + " ");
		statusLine.append(describeCode(getGpsStatus()) + " ");

		if (extended) {
			statusLine.append(getRelayStatus());
			statusLine.append(getExtraStatus());
			statusLine.append(getBluetoothStatus());
			statusLine.append(getMessageStatus());
			statusLine.append(getEmergencyStatus());

			// beacon status
			TrackFile fixedLocation = SessionManager.getCurrentFix();
			if (fixedLocation != null) {
				// Weight below 25 gives 'b' and 25 to 74 gives 'B'; at 75 or more the beacon code
				// keeps its current value. Without a fix no beacon character is appended.
				if (fixedLocation.getWeight() < 25) {
					setBeaconStatus('b');
				}
				else if (fixedLocation.getWeight() < 75) {
					setBeaconStatus('B');
				}
				statusLine.append(getBeaconStatus());
			}

		}

		statusLine.append(getLogStatus());

		if (app.isServiceRunning()) {
			statusLine.append(" Laser");
		}

		// Clears every code except the title and message flags. Relay, extra, transfer and laser
		// tag values set since the last call therefore appear only once, while the derived codes
		// are recomputed on the next call.
		resetStatus();

		return statusLine.toString();
	}

	/***
	 * Get all the state represented as a set of Icons
	 * @return
	 */
	public HashMap<Integer, Integer> getStatusIcons() {
		HashMap<Integer, Integer> icons = new HashMap<Integer, Integer>();

		updateNetworkStatus();
		updateConnectionCode();
		updateEmergencyStatus();
		updateNotification();

		// Bluetooth listener status
		if (app.isBluetoothListenerActive()) {
			// Nothing in this method clears the 'L'; only resetStatus does.
			setLaserTag('L');
		}

		// Check the need for udp connection
		String connectionString = LifeRingApplication.getInstance().getConfig().getConnectionRole();
		// UDP receive mode judges the network by how recent the last message is, instead of by the
		// connection code.
		boolean connectionMode = ((connectionString != null)
				&& (connectionString.equals(AppConstants.NetworkRole.UDP_RECEIVE.name().trim()))) ? true : false;

		if (!connectionMode) {

			// update with network data...
			if (getSourceStatus() != 'A') {
				if (getSourceStatus() == 'S') {
					// we are connected.
					icons.put(R.id.action_network, R.drawable.green_light);
				}
				else if (getSourceStatus() == 'F') {
					icons.put(R.id.action_network, R.drawable.red_light);
				}
				else {
					icons.put(R.id.action_network, R.drawable.white_light);
				}
			}
			else {
				icons.put(R.id.action_network, R.drawable.yellow_light);
			}
		}
		else {

			// Example: 30 s since the last message gives green, 50 s yellow, and 60 s or more red.
			long elapsedTime = System.currentTimeMillis() - app.getMessageProcessor().getLastMessageTime();
			if (elapsedTime <= 45000L) {
				icons.put(R.id.action_network, R.drawable.green_light);
			}
			else if (elapsedTime >= 60000L) {
				icons.put(R.id.action_network, R.drawable.red_light);
			}
			else {
				icons.put(R.id.action_network, R.drawable.yellow_light);
			}
		}

		TrackFile currentLocation = SessionManager.getCurrentFix();

		// Use Location Icon...
		try {
			// A 'G' code whose provider is not SYNC, STATIONARY or COAST stays red, as does any
			// code other than G, D or N.
			int result = R.drawable.locationredicon;
			if (getGpsStatus() == 'G') {
				if ((currentLocation.getProvider() == AppConstants.SourceStatus.SYNC)
						|| (currentLocation.getProvider() == AppConstants.SourceStatus.STATIONARY)) {
					result = R.drawable.locationgpsicon;
				}
				else if (currentLocation.getProvider() == AppConstants.SourceStatus.COAST) {
					result = R.drawable.locationyellowicon;
				}
			}
			else if (getGpsStatus() == 'D') {
				result = R.drawable.locationbrownicon;
			}
			else if (getGpsStatus() == 'N') {
				result = R.drawable.locationblueicon;
			}
			else {
				result = R.drawable.locationredicon;
			}
			icons.put(R.id.action_gps, result);
		}
		catch (Exception exc) {
			// no location fix available, leave the gps icon out
		}

		if (getEmergencyStatus() == 'E') {
			icons.put(R.id.action_emergency, R.drawable.redemergencyicon);
		}
		else {
			icons.put(R.id.action_emergency, R.drawable.transparenticon);
		}

		// Message icons are hidden in UDP receive mode, whatever flags are pending.
		if (!connectionMode && ((getMessageStatus() == 'M') || (getMessageStatus() == 'm'))) {
			icons.put(R.id.action_message, R.drawable.messageicon_nav);
		}
		else if (!connectionMode && (getMessageStatus() == 'u')) {
			icons.put(R.id.action_message, R.drawable.setuplogsicon_nav);
		}
		else {
			icons.put(R.id.action_message, R.drawable.transparenticon);
		}

		// Bluetooth status is very simple
		if (getLaserTag() == 'L') {
			icons.put(R.id.action_bluetooth, R.drawable.bluetoothicon);
		}
		else {
			icons.put(R.id.action_bluetooth, R.drawable.transparenticon);
		}

		// Transfer status is very simple
		if ((getTransferStatus() == '-') && LongRunningService.isConnected()) {
			icons.put(R.id.action_transfer, R.drawable.transfericon);
		}
		else {
			icons.put(R.id.action_transfer, R.drawable.transparenticon);
		}
		return icons;
	}

	/***
	 * Clear a message flag ...
	 * @param status
	 */
	public void clearMessageFlag(char status) {
		// Characters other than u, m and M leave the mask unchanged.
		try {
			// Clear the userlog status flag
			if (status == 'u') {
				messageFlags = (char)(messageFlags & ~0x01);
			}
			// Clear the chat status flag
			if (status == 'm') {
				messageFlags = (char)(messageFlags & ~0x02);
			}
			// Clear the message status flag
			if (status == 'M') {
				messageFlags = (char)(messageFlags & ~0x04);
			}
		}
		catch (Exception exc) {
		}
	}

	/***
	 * Set the title, limited to 50 characters
	 * @param titleStr
	 */
	public void setTitle(String titleStr) {
		// Null or empty input gives the default "LifeRing"; longer input keeps its first 50
		// characters, so a 60-character title is cut to 50.
		title = (titleStr != null) && (titleStr.length() > 0) ? titleStr.substring(0, (titleStr.length() < 50 ? titleStr.length() : 50))
				: "LifeRing";
		if ((this.app != null) && (this.app.isLogEnabled(AppConstants.LogLevel2.DEBUG))) {
			Log.d(logTag, String.format("%s - setTitle - titleStr [%s]", className, titleStr));
		}
	}

	public char getBeaconStatus() {
		return FieldParser.safeChar(beaconStatus);
	}

	public void setBeaconStatus(char beaconStatus) {
		// Anything other than 'b' or 'B' is stored as a blank.
		this.beaconStatus = (beaconStatus == 'b') || (beaconStatus == 'B') ? beaconStatus : ' ';
	}

	public void setTransferActive(boolean value) {
		// '-' marks an active transfer; getStatusIcons and the transfer tooltip test for it.
		transferStatus = value ? '-' : ' ';
	}

	public char getRelayStatus() {
		return FieldParser.safeChar(relayStatus);
	}

	public void setRelayStatus(char relayStatus) {
		// Only 'R' is kept; any other character stores a blank.
		this.relayStatus = (relayStatus == 'R') ? relayStatus : ' ';
	}

	public char getExtraStatus() {
		return FieldParser.safeChar(extraStatus);
	}

	public void setExtraStatus(char extraStatus) {
		// Only 'X' is kept; any other character stores a blank.
		this.extraStatus = (extraStatus == 'X') ? extraStatus : ' ';
	}

	public char getBluetoothStatus() {
		return FieldParser.safeChar(bluetoothStatus);
	}

	public void setGpsStatus(char gpsStatus) {
		this.gpsStatus = gpsStatus;
	}


	@Override
	public boolean equals(Object o) {
		// Building the lines has side effects on both objects. Each call refreshes the derived
		// codes, may post or cancel the notification, and resets the codes, so the extended line
		// is built after the plain one has cleared the setter-only codes. The objects match if
		// either the plain or the extended lines are equal and non-empty.
		if ((o != null) && (o instanceof StatusReporter)) {
			String myStatus = this.buildStatusLine(false);
			String myExtendedStatus = this.buildStatusLine(true);

			StatusReporter statusReporter = (StatusReporter) o;

			String otherStatus = (statusReporter).buildStatusLine(false);
			String otherExtendedStatus = (statusReporter).buildStatusLine(true);

			if (((myStatus.length() > 0) && myStatus.equals(otherStatus)) || ((myExtendedStatus.length() > 0) && myExtendedStatus.equals(otherExtendedStatus))) {
				return true;
			}
		}
		return false;
	}

	public char getEmergencyStatus() {
		return FieldParser.safeChar(emergencyStatus);
	}

	public void setLaserTag(char laserTag) {
		// Every change is logged at warning level with the old and new values.
		Log.w(logTag, new StringBuffer().append("Changing laser tag from ").append(this.laserTag)
				.append(", to new laser tag:").append(laserTag).toString());

		this.laserTag = laserTag;
	}

	public char getGpsStatus() {
		return FieldParser.safeChar(gpsStatus);
	}

	public void addMessageFlag(char newValue) {
		// Add the userlog status flag
		if (newValue == 'u') {
			// Setting a flag twice has no further effect, and other characters are ignored.
			messageFlags = (char) (messageFlags | 0x01);
		}
		// Add the chat status flag
		if (newValue == 'm') {
			messageFlags = (char) (messageFlags | 0x02);
		}
		// Add the message status flag
		if (newValue == 'M') {
			messageFlags = (char) (messageFlags | 0x04);
		}
	}

	/** The screens that show a kind of message clear its flag under these names. */
	public void notifyChanged(char status) {clearMessageFlag(status);}
	public void clearPending(char status) {clearMessageFlag(status);}
	public void markMailboxUpdated(char status) {clearMessageFlag(status);}
	public void sendCode(char status) {clearMessageFlag(status);}
	public void setMode(char status) {clearMessageFlag(status);}
	/** The link service marks a packet received ('R') or sent ('X'). */
	public void recordReceive(char status) {setRelayStatus(status);}
	public void recordTransmit(char status) {setExtraStatus(status);}

	// ---- file transfers reached through the status line go to the file transfer queue ----
	public boolean addTransfer(app.transfer.Transfer transfer) {return LifeRingApplication.getInstance().getFileTransferQueue().addTransfer(transfer);}
	/**
	 * No state is kept here; each call returns whatever the application's file transfer queue
	 * returns.
	 */
	public boolean enqueue(app.transfer.Transfer transfer) {return LifeRingApplication.getInstance().getFileTransferQueue().add(transfer);}
	public void refresh() {LifeRingApplication.getInstance().getFileTransferQueue().refresh();}
	public int size() {return LifeRingApplication.getInstance().getFileTransferQueue().size();}
	public void startTransfers() {LifeRingApplication.getInstance().getFileTransferQueue().startTransfers();}
	public void startRestTransfers() {LifeRingApplication.getInstance().getFileTransferQueue().startRestTransfers();}
	public void updateTransferState(app.transfer.Transfer transfer, char status, char reason, char error) {
		LifeRingApplication.getInstance().getFileTransferQueue().updateTransferState(transfer, status, reason, error);
	}

	public char getLaserTag() {
		return FieldParser.safeChar(laserTag);
	}

	public void setConnectionStatus(char connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	/***
	 * Get the most current message Status based on the status flags set
	 * @return
	 */
	public char getMessageStatus() {
		// Priority runs message over chat over userlog, so a mask of 0x03 returns 'm'; an empty
		// mask falls through to safeChar(' ').
		if (this.messageFlags > 0) {

			if ((this.messageFlags & 0x04) > 0) {
				return 'M';
			}

			if ((this.messageFlags & 0x02) > 0) {
				return 'm';
			}

			if ((this.messageFlags & 0x01) > 0) {
				return 'u';
			}
		}
		return FieldParser.safeChar(' ');

	}

	public char getSourceStatus() {
		return FieldParser.safeChar(connectionStatus);
	}

	public String getFormattedTitle() {
		return FieldParser.safeString(this.title);
	}

	public char getLogStatus() {
		return FieldParser.safeChar(sourceStatus);
	}

	public char getTransferStatus() {
		return FieldParser.safeChar(transferStatus);
	}

	/**
	 * Clears the codes to blank but keeps messageFlags and the title.
	 */
	public void resetStatus() {
		transferStatus = ' ';
		connectionStatus = ' ';
		gpsStatus = ' ';
		relayStatus = ' ';
		extraStatus = ' ';
		bluetoothStatus = ' ';
		sourceStatus = ' ';
		emergencyStatus = ' ';
		beaconStatus = ' ';
		laserTag = ' ';
	}

	/***
	 * Number of message flags currently set
	 * @return
	 */
	public int countMessageFlags() {
		// Counts the set bits of the three message kinds, giving a value from 0 to 3.
		int count = (this.messageFlags & 0x04) > 0 ? 1 : 0;

		count += (this.messageFlags & 0x02) > 0 ? 1 : 0;

		count += (this.messageFlags & 0x01) > 0 ? 1 : 0;

		return count;
	}

	/***
	 * Mark the emergency status when an emergency or distress is active
	 */
	public void updateEmergencyStatus() {
		// Recomputed from scratch on each call: 'E' while either an emergency or a distress is
		// active, otherwise blank.
		emergencyStatus = ' ';

		if (LifeRingApplication.getInstance().isEmergencyActive()
				|| LifeRingApplication.getInstance().isDistressActive()) {
			emergencyStatus = 'E';
		}
	}

	/***
	 * Derive the single-character network status from the configured connection mode
	 * and the current connection state.
	 */
	public void updateNetworkStatus() {

		if (app == null) {
			app = LifeRingApplication.getInstance();
		}

		if (app.isLogEnabled(AppConstants.LogLevel2.VERBOSE)) {
			Log.d(logTag, String.format("%s - updateNetworkStatus - app == null? [%b] - lra == null? [%b]",
					new Object[] { className, app == null, LifeRingApplication.getInstance() == null }));
		}

		// The result is built in next and written once at the end. An early return instead leaves
		// connectionStatus at its interim value: blank, or the 'A' or 'p' set just before.
		int next = (int) ' ';

		// Reset the connection status
		connectionStatus = ' ';

		// connection failed
		if (app.isConnectionFailed()) {
			// A failed connection overrides every mode.
			next = 'F';
		}
		else {

			// no config, no connection status
			if (app.getConfig() == null) {
				// Without a config the status stays blank.
				return;
			}

			String connectionString = app.getConfig().getConnectionRole();

			// The labeled block lets each matched mode break straight to the final assignment.
			mode: {

				// LAN mode over UDP
				if ((LifeRingApplication.getInstance().isLocalMode())
						&& (app.getConfig().getLinkType() == AppConstants.LinkType.UDP)) {

					// Acquiring stays while the service bridge is inactive; an active bridge gives
					// 'd' in bridge mode 1 and 'D' otherwise.
					connectionStatus = 'A';
					if (!ServiceBridge.isActive()) {
						return;
					}

					if (ServiceBridge.getMode() == 1) {
						next = 'd';
					}
					else {
						next = 'D';
					}

					break mode;
				}

				if (connectionString != null && connectionString.trim().equals(AppConstants.NetworkRole.SERVER.name().trim())
						&& !app.isBroadcastMode()) {

					// Reset the connection status
					connectionStatus = ' ';

					// no service
					if (!LongRunningService.isRunning()) {
						return;
					}

					if (!LongRunningService.isSocketOpen()) {
						return;
					}

					if (!LongRunningService.isConnected()) {
						return;
					}

					// Retry count 1 or 2 gives 'A'; count 0 or join state 2 gives 'S'; join state
					// 1 gives 'J'; anything else is blank. For example, count 3 with join state 1
					// gives 'J'.
					if (app.getRetryCount() == 1 || app.getRetryCount() == 2) {
						// Indicate still acquiring service..
						connectionStatus = 'A';
						return;
					}

					if (app.getRetryCount() == 0 || app.getJoinState() == 2) {
						next = 'S';
						break mode;
					}

					if (app.getJoinState() == 1) {
						next = 'J';
						break mode;
					}

					return;
				}

				if ((connectionString != null && connectionString.trim().equals(AppConstants.NetworkRole.BROADCAST.name().trim()))
						|| app.isBroadcastMode()) {

					// Reset the connection status
					connectionStatus = ' ';

					// Broadcast mode shows 'C' at once, while a broadcast role alone needs a last
					// message time above zero.
					if (app.getMessageProcessor().getLastMessageTime() <= 0
							&& !app.isBroadcastMode()) {
						// no service
						return;
					}

					next = 'C';
					break mode;
				}

				if (app.getConfig().getLinkType() == AppConstants.LinkType.SMS) {
					next = 's';
					break mode;
				}

				if (app.getConfig().getLinkType() == AppConstants.LinkType.PDT) {
					// 'p' stands while retries are pending; at retry count zero it becomes 'P'.
					connectionStatus = 'p';
					if (app.getRetryCount() != 0) {
						return;
					}
					next = 'P';
					break mode;
				}

				if (app.getConfig().getLinkType() == AppConstants.LinkType.NONE) {
					// No link gives a blank status through the final assignment.
					break mode;
				}

				// Any other link type keeps the blank reset.
				return;
			}
		}

		connectionStatus = (char) next;
	}

	/***
	 * Show or cancel the connection status notification
	 */
	public void updateNotification() {

		// Any Throwable, for instance from a missing config, is swallowed, so a status refresh
		// does not fail because of the notification.
		try {

			NotificationManager mgr = (NotificationManager) LifeRingApplication.getInstance().getSystemService(
					Context.NOTIFICATION_SERVICE);

			String mTitle = null;
			String mBody = null;
			Intent notifyIntent = null;
			PendingIntent mContentIntent = null;
			int mIcon = 0;
			final int NOTIFICATION = -1;

			TrackFile currentFix = SessionManager.getCurrentFix();
			// Shown unless the app is the distress flavor with the lite role; there it appears
			// only during an emergency with a verified fix, and otherwise the notification is
			// cancelled.
			if ((app.getConfig().getAppFlavor() != AppConstants.AppFlavor.DISTRESS)
					|| (app.getConfig().getUserRole() != AppConstants.UserRole.LITE)
					|| ((emergencyStatus == 'E') && (currentFix != null) && currentFix.isVerified())) {

				if ((app.getConfig().getAppFlavor() == AppConstants.AppFlavor.DISTRESS)
						&& (app.getConfig().getUserRole() == AppConstants.UserRole.LITE)) {
					notifyIntent = new Intent(LifeRingApplication.getInstance(), DistressEmergencyActivity.class);
				}
				else {
					notifyIntent = new Intent(LifeRingApplication.getInstance(), LifeRingMain.class);
				}

				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				mContentIntent = PendingIntent.getActivity(LifeRingApplication.getInstance(), 0, notifyIntent, 0);

				// Defaults to Connecting...; only 'A' and 'S' change the icon and text, and 'S'
				// during an emergency switches the title and icon to the emergency form.
				mIcon = R.drawable.status_bar_connecting;
				mTitle = app.getResources().getString(com.cyvavia.media.android.R.string.app_name);
				mBody = "Connecting...";
				String serverAddress = LifeRingApplication.getInstance().getConfig().getServerAddress();

				if (connectionStatus == 'A') {
					mIcon = R.drawable.status_bar_aquering;
					mBody = "Acquiring to " + serverAddress;
				}
				else if (connectionStatus == 'S') {

					if (emergencyStatus != 'E') {
						mIcon = R.drawable.lifering_status_connected1;
						mBody = app.getString(R.string.connected_to) + " " + serverAddress;
					}
					else {
						mTitle = "EMERGENCY";
						mIcon = R.drawable.status_bar_connected_emergency;
						mBody = app.getString(R.string.connected_to) + " " + serverAddress;
					}
				}

				NotificationCompat.Builder mBuilder = null;

				// Android O and above need to check the Notification Channel
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// The channel with id "ID" is created on each call; Android keeps a single
						// channel per id.
						NotificationChannel channel = new NotificationChannel("ID", LifeRingApplication.getInstance().getString(R.string.notify_status),
								NotificationManager.IMPORTANCE_LOW);
					// Configure the notification channel.
					mgr.createNotificationChannel(channel);

					// Create a notification builder
					mBuilder = new NotificationCompat.Builder(LifeRingApplication.getInstance(), channel.getId());

				}
				else {
					// Create a notification builder
					mBuilder = new NotificationCompat.Builder(LifeRingApplication.getInstance());
				}

				mBuilder.setContentTitle(mTitle);
				mBuilder.setContentText(mBody);
				mBuilder.setSmallIcon(mIcon);
				mBuilder.setContentIntent(mContentIntent);
				// The same -1 serves as the notification id, matched by cancel(-1), and as the
				// priority, which NotificationCompat treats as low.
				mBuilder.setPriority(NOTIFICATION);
				mBuilder.setAutoCancel(false);
				mBuilder.setOngoing(false);

				// Build an anonymous notification object from the builder
				android.app.Notification notification = mBuilder.build();

				// Push the notification unto the device status bar
				mgr.notify(NOTIFICATION, notification);

				// The code just shown is passed on to the application after each notification.
				app.setNetworkStatus(connectionStatus);
			}
			else {
				mgr.cancel(-1);
			}
		}
		catch (Throwable exc) {
			// Eat status failures
		}
	}
}
