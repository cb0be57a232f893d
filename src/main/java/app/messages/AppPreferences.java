package app.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The user's session state: the current tracks (through SessionManager), a value table and, in
 * periodic tracking mode, the messages, requests, cancels and alerts queued for the next report
 * cycle, which the application's periodic loop sends.
 */
public class AppPreferences {

	/** A free-text message waiting for the next report cycle. */
	public static class QueuedMessage {
		private final String type;
		private final String body;
		private final UpperKey target;
		private final boolean unformatted;
		private final char conversationState;
		private final char messageCode;

		public QueuedMessage(String type, String body, UpperKey target, boolean unformatted,
				char conversationState, char messageCode) {
			this.type = type;
			this.body = body;
			this.target = target;
			this.unformatted = unformatted;
			this.conversationState = conversationState;
			this.messageCode = messageCode;
		}
		public String getType() {return type;}
		public String getBody() {return body;}
		public UpperKey getTarget() {return target;}
		public boolean isUnformatted() {return unformatted;}
		public char getConversationState() {return conversationState;}
		public char getMessageCode() {return messageCode;}
		/** The group hash of a group conversation; 0 for a direct message. */
		int taskId;
		public int getTaskId() {return taskId;}
	}

	/** A request to one recipient waiting for the next report cycle. */
	public static class QueuedRequest {
		private final String type;
		private final UpperKey recipient;
		private final String payload;
		private final int priority;
		private final int options;

		public QueuedRequest(String type, UpperKey recipient, String payload, int priority, int options) {
			this.type = type;
			this.recipient = recipient;
			this.payload = payload;
			this.priority = priority;
			this.options = options;
		}
		public String getType() {return type;}
		public UpperKey getRecipient() {return recipient;}
		public String getPayload() {return payload;}
		public int getPriority() {return priority;}
		public int getOptions() {return options;}
	}

	/** An alert to send again, with the number of attempts made. */
	public static class QueuedAlert {
		private final String message;
		private int attempts;

		public QueuedAlert(String message) {this.message = message;}
		public String getMessage() {return message;}
		public int getAttempts() {return attempts;}
		public void setAttempts(int attempts) {this.attempts = attempts;}
	}

	public static boolean mapRefreshRequested;
	public static boolean mapRefreshToggle;

	private static AppPreferences instance;

	public Set<String> activeKeys = new HashSet<>();
	public Map<String, String> labelMap = new HashMap<>();

	private final Map<String, String> values = new HashMap<>();
	private final ArrayList<QueuedMessage> queuedMessages = new ArrayList<>();
	private final ArrayList<String> pendingCancels = new ArrayList<>();
	private final ArrayList<QueuedRequest> queuedRequests = new ArrayList<>();
	private final ArrayList<QueuedAlert> queuedAlerts = new ArrayList<>();

	public AppPreferences() {
		instance = this;
	}

	public static synchronized AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	public static TrackFile getOwnTrack() {return SessionManager.getOwnTrack();}
	public static TrackFile getCurrentUser() {return SessionManager.getOwnTrack();}
	public static TrackFile getCurrent() {return SessionManager.getActiveTrack();}
	public static TrackFile current() {return SessionManager.getActiveTrack();}
	public static TrackFile getActiveTrack() {return SessionManager.getActiveTrack();}
	public static TrackFile getCurrentTrack() {return SessionManager.getActiveTrack();}
	public static int currentIndex() {return SessionManager.getInstance().getSelectedIndex();}

	public TrackFile getTrack(int trackNumber) {return SessionManager.getInstance().getTrack(trackNumber);}
	public TrackFile getTrackAt(int index) {return SessionManager.getInstance().getTrackAt(index);}
	public TrackFile findTrack(UpperKey key) {return SessionManager.getInstance().findTrack(key);}
	/** The track at that position of the track list. */
	public TrackFile findTrack(int index) {return SessionManager.getInstance().getTrackAt(index);}
	/** Sends a file-transfer announcement now. */
	public void send(app.protocol.message.FileTransferMessage message) {
		com.lornevex.android.apps.lifering.LifeRingApplication.getInstance().getMessageProcessor().sendMessage(message);
	}
	/** Drops the pending transfers of that file whose message carries that transfer id (total size). */
	public void clearTransfer(String fileName, int transferId) {
		java.util.Iterator<PendingTransfer> it = com.lornevex.android.apps.lifering.LifeRingApplication.getInstance().getPendingTransfers().iterator();
		while (it.hasNext()) {
			PendingTransfer pending = it.next();
			if (pending != null && pending.getFileId().trim().equals(fileName.trim()) && pending.getMessage().getTotalSize() == transferId) {
				it.remove();
			}
		}
	}
	public int getSelectedIndex() {return SessionManager.getInstance().getSelectedIndex();}

	public synchronized void putValue(String key, String value) {values.put(key, value);}
	public synchronized String getValue(String key) {return values.get(key);}

	/** Queues a free-text message for the next report cycle. */
	public synchronized void sendFreeText(boolean unformatted, char conversationState, char messageCode,
			String text, UpperKey target) {
		if (text == null || text.length() == 0) return;
		queuedMessages.add(new QueuedMessage("TEXT", text, target, unformatted, conversationState, messageCode));
	}

	/** Queues a free-text message to a group (taskId is the group hash) for the next report cycle. */
	public synchronized void sendFreeText(boolean unformatted, char conversationState, char messageCode,
			String text, UpperKey target, int taskId) {
		if (text == null || text.length() == 0) return;
		QueuedMessage message = new QueuedMessage("TEXT", text, target, unformatted, conversationState, messageCode);
		message.taskId = taskId;
		queuedMessages.add(message);
	}

	/** Queues a chat line (sent as the chat screen's MessageProcessor.sendTo does) for the next report cycle. */
	public synchronized void sendChat(String text) {
		if (text == null || text.length() == 0) return;
		queuedMessages.add(new QueuedMessage("CHAT", text, null, false, ' ', ' '));
	}

	/** Queues a request to one recipient for the next report cycle. */
	public synchronized void sendTo(String type, UpperKey recipient, String payload, int priority, int options) {
		queuedRequests.add(new QueuedRequest(type, recipient, payload, priority, options));
	}

	/** Queues a cancel of the named alert for the next report cycle. */
	public synchronized void cancel(String code) {pendingCancels.add(code);}

	/** Queues an alert to be sent again. */
	public synchronized void resend(String message) {queuedAlerts.add(new QueuedAlert(message));}

	public ArrayList<QueuedMessage> getQueuedMessages() {return queuedMessages;}
	public ArrayList<String> getPendingCancels() {return pendingCancels;}
	public ArrayList<QueuedRequest> getQueuedRequests() {return queuedRequests;}
	public ArrayList<QueuedAlert> getQueuedAlerts() {return queuedAlerts;}

	private boolean connected;
	private boolean active = true;

	/** The own unit's key. */
	public UpperKey getLocalKey() {return getOwnTrack().getKey();}
	public TrackFile getLocalUser() {return getOwnTrack();}
	public UpperKey getOrigin() {return getOwnTrack().getOrigin();}
	public double getLatitude() {return getOwnTrack().getLatitude();}
	public double getLongitude() {return getOwnTrack().getLongitude();}
	public double getLastLatitude() {return getOwnTrack().getLatitude();}
	public double getLastLongitude() {return getOwnTrack().getLongitude();}
	public void setUserName(String name) {getOwnTrack().setName(new UpperKey(name));}
	public boolean isTrackingEnabled() {return getOwnTrack().isTracking();}
	public synchronized void setConnected(boolean value) {connected = value;}
	public synchronized boolean isConnected() {return connected;}
	public synchronized void setActive(boolean value) {active = value;}
	public synchronized boolean isActive() {return active;}
	/** The transfer header: the own unit's address. */
	public static ShortText getHeader() {return new ShortText(getOwnTrack().getAddress().getValue());}

	/** The own user as the screens read it: id, name and call sign of the own track. */
	public static class Account {
		public String getUserId() {return getOwnTrack().getKey().getValue();}
		public String getId() {return getUserId();}
		public String getName() {return getOwnTrack().getName().getValue();}
		public String getUserName() {return getName();}
		public String getCallSign() {return getOwnTrack().getCallSign().getValue();}
		/** The primary group is the first group the user owns; null when there is none. */
		public GroupInfo getPrimaryGroup() {
			GroupBook groups = LocationInit.getGroupBook();
			if (groups == null) return null;
			for (GroupInfo g : groups.getEntries()) {
				if (g.getType() == GroupBook.TYPE_OWN) return g;
			}
			return null;
		}
	}

	private final Account account = new Account();
	public Account getAccount() {return account;}
	public Account getUser() {return account;}
	public Account getSession() {return account;}
	public Account getProfile() {return account;}
	public Account getIdentity() {return account;}
	public Account getStationInfo() {return account;}
	public Account getUserSettings() {return account;}
	public Account getStreamInfo() {return account;}
	/** The own track, whose current item is its profile frame. */
	public TrackFile getCurrentSession() {return getOwnTrack();}
}
