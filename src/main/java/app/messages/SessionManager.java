package app.messages;

import android.text.format.DateUtils;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.protocol.message.AirAmplifyMessage;
import app.protocol.message.AmplifyMessage;
import app.protocol.message.AttachmentMessage;
import app.protocol.message.BiometricMessage;
import app.protocol.message.CommandMessage;
import app.protocol.message.GroundAmplifyMessage;
import app.protocol.message.Message2;
import app.protocol.message.OwnPositionMessage;
import app.protocol.message.Packet;
import app.protocol.message.PointerMessage;
import app.protocol.message.SeaAmplifyMessage;
import app.protocol.message.SiteAmplifyMessage;
import app.protocol.message.SpaceAmplifyMessage;
import app.protocol.message.TrackAmplifyMessage;
import app.protocol.message.TrackMessage;
import app.protocol.message.TrackReport;
import app.protocol.message.TrackReportMessage;
import app.protocol.message.TrackSpecMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The tracks of the session: the own track (always first) and every other track heard of,
 * with the look-ups the screens and the message processor use.
 */
public class SessionManager {

	/** Told when a track is added, updated or removed. */
	public interface Listener {
		void onTrackChanged(TrackFile track);
	}

	private static SessionManager instance;

	/** Track messages taken since the display was last updated. */
	public static int trackMsgCount;

	/** Labels of the shortcut names, written to the shortcut file. */
	public final Map<String, String> shortcutLabels = new HashMap<>();

	private final ArrayList<TrackFile> tracks = new ArrayList<>();
	private final ArrayList<Listener> listeners = new ArrayList<>();
	private final Map<String, Long> attachedSent = new HashMap<>();
	private final Map<String, Long> amplifySent = new HashMap<>();
	private int activeIndex;
	private boolean adminMode;

	public SessionManager() {
		TrackFile own = new TrackFile();
		own.setOwnTrack(true);
		own.setIndex(0);
		tracks.add(own);
		instance = this;
	}

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}

	public static TrackFile getOwnTrack() {return getInstance().tracks.get(0);}
	public static TrackFile getMyTrack() {return getOwnTrack();}
	public static TrackFile getCurrent() {return getOwnTrack();}
	public static TrackFile getCurrentFix() {return getOwnTrack();}

	/** The track the user has selected, else the own track. */
	public static TrackFile getActiveTrack() {
		SessionManager sm = getInstance();
		TrackFile t = sm.getTrackAt(sm.activeIndex);
		return t != null ? t : getOwnTrack();
	}

	public static int getTrackCount() {return getInstance().tracks.size();}

	/** The sender line put in the description of a DB transfer: route name and own address. */
	public static String getTransferDescription() {
		TrackFile own = getOwnTrack();
		return own.getRoute().getValue() + " " + own.getOrigin().getValue();
	}

	/** True when the track changed since its attached update was last sent; records it as sent. */
	public static boolean needsAttachedUpdate(TrackFile track) {
		return changedSince(getInstance().attachedSent, track);
	}

	/** True when the track changed since its amplify update was last sent; records it as sent. */
	public static boolean needsAmplifyUpdate(TrackFile track) {
		return changedSince(getInstance().amplifySent, track);
	}

	private static boolean changedSince(Map<String, Long> sent, TrackFile track) {
		if (track == null) return false;
		String k = track.getKey().getValue() + "/" + track.getTrackNumber();
		Long last = sent.get(k);
		if (last != null && last == track.getUpdateKey()) return false;
		sent.put(k, track.getUpdateKey());
		return true;
	}

	/** The own track, the entity this device reports as. */
	public TrackFile getLocalEntity() {return getOwnTrack();}
	public boolean isAdminMode() {return adminMode;}
	public void setAdminMode(boolean adminMode) {this.adminMode = adminMode;}

	public void addListener(Listener l) {listeners.add(l);}
	public void removeListener(Listener l) {listeners.remove(l);}

	private void fireChanged(TrackFile t) {
		for (Listener l : new ArrayList<>(listeners)) l.onTrackChanged(t);
	}

	public synchronized ArrayList<TrackFile> getTracks() {return tracks;}
	public synchronized List<TrackFile> all() {return new ArrayList<>(tracks);}
	public synchronized int indexOf(TrackFile t) {return tracks.indexOf(t);}
	public synchronized int getSelectedIndex() {return activeIndex;}

	public synchronized void setVisibleAt(int pos, boolean selected) {
		if (selected && pos >= 0 && pos < tracks.size()) activeIndex = pos;
	}

	public synchronized TrackFile getTrackAt(int index) {
		return (index >= 0 && index < tracks.size()) ? tracks.get(index) : null;
	}

	/** The track with that track number. */
	public synchronized TrackFile getTrack(int trackNumber) {
		for (TrackFile t : tracks) {
			if (t.getTrackNumber() == trackNumber) return t;
		}
		return null;
	}

	public TrackFile getTrack(UpperKey key) {return findTrack(key);}

	/** The first track whose key or origin is key. */
	public synchronized TrackFile findTrack(UpperKey key) {
		if (key == null) return null;
		for (TrackFile t : tracks) {
			if (t.getKey().equals(key) || t.getOrigin().equals(key)) return t;
		}
		return null;
	}

	public TrackFile find(UpperKey key) {return findTrack(key);}

	/** The track of that origin with that track number. */
	public synchronized TrackFile find(UpperKey key, int trackNumber) {
		for (TrackFile t : tracks) {
			if ((t.getKey().equals(key) || t.getOrigin().equals(key)) && t.getTrackNumber() == trackNumber) return t;
		}
		return null;
	}

	/** The track of that origin and track number, as the transfer results name it. */
	public TrackFile findFix(UpperKey origin, int trackNumber) {return find(origin, trackNumber);}
	/** The group's own track: that number of the tracks whose origin is the group's key. */
	public TrackFile findTrack(GroupInfo group, int trackNumber) {return group == null ? null : find(new UpperKey(group.getKey()), trackNumber);}

	/** Records the media state of a transfer (kind P, A or V) on the track of that origin and track id. */
	public synchronized void updateFixState(UpperKey origin, int trackId, char kind, int state) {
		for (TrackFile t : tracks) {
			if ((t.getOrigin().equals(origin) || t.getKey().equals(origin)) && t.getTrackId() == trackId) {
				t.setMediaState(state);
				if (kind == 'P') t.getDetails().setHasPhoto(true);
				else if (kind == 'A') t.getDetails().setHasAudio(true);
				else if (kind == 'V') t.getDetails().setHasVideo(true);
				t.setUpdateTime(System.currentTimeMillis());
			}
		}
	}

	public TrackFile findTrackByKey(String key) {return findTrack(new UpperKey(key));}

	public synchronized TrackFile findTrackByAddress(UpperKey address) {
		if (address == null) return null;
		for (TrackFile t : tracks) {
			if (t.getAddress().equals(address)) return t;
		}
		return null;
	}

	public TrackFile findTrackByAddress(String address) {return findTrackByAddress(new UpperKey(address));}

	public synchronized TrackFile getTrackByAlias(String alias) {
		if (alias == null) return null;
		for (TrackFile t : tracks) {
			if (t.getRoute().getValue().equalsIgnoreCase(alias) || t.getName().getValue().equalsIgnoreCase(alias)
					|| alias.equalsIgnoreCase(t.getAlias())) return t;
		}
		return null;
	}

	/** The track of that origin whose route is the given name. */
	public synchronized TrackFile findLinkedTrack(UpperKey origin, String routeName) {
		for (TrackFile t : tracks) {
			if (t.getOrigin().equals(origin) && t.getRoute().getValue().equalsIgnoreCase(routeName)) return t;
		}
		return null;
	}

	/** Adds the track, or replaces the one with the same key and track number. */
	public synchronized TrackFile addTrack(TrackFile track) {
		TrackFile old = find(track.getKey(), track.getTrackNumber());
		if (old != null && !old.isOwnTrack()) {
			tracks.set(tracks.indexOf(old), track);
		} else if (old == null) {
			tracks.add(track);
		}
		track.setIndex(tracks.indexOf(track));
		fireChanged(track);
		return track;
	}

	public TrackFile updateTrack(TrackFile track, boolean notify) {
		track.setUpdateTime(System.currentTimeMillis());
		addTrack(track);
		return track;
	}

	public void save(TrackFile track) {updateTrack(track, true);}

	/** Drops the tracks not updated for the timeout of each (own track stays). */
	public synchronized void unmarkOld() {
		long now = System.currentTimeMillis();
		TrackFile selected = getTrackAt(activeIndex);
		ArrayList<TrackFile> removed = new ArrayList<>();
		Iterator<TrackFile> it = tracks.iterator();
		while (it.hasNext()) {
			TrackFile t = it.next();
			if (!t.isOwnTrack() && t.getTimeoutSec() > 0 && now - t.getUpdateTime() > t.getTimeoutSec() * DateUtils.SECOND_IN_MILLIS) {
				it.remove();
				removed.add(t);
			}
		}
		for (int i = 0; i < tracks.size(); i++) tracks.get(i).setIndex(i);
		int sel = tracks.indexOf(selected);
		activeIndex = sel >= 0 ? sel : 0;
		for (TrackFile t : removed) fireChanged(t);
	}

	/** A unit left the session: its tracks go (the own tracks stay). */
	public void removeUser(UpperKey address) {
		if (address == null) return;
		ArrayList<TrackFile> removed = new ArrayList<>();
		synchronized (this) {
			TrackFile selected = getTrackAt(activeIndex);
			for (Iterator<TrackFile> it = tracks.iterator(); it.hasNext();) {
				TrackFile t = it.next();
				if (!t.isOwnTrack() && (t.getAddress().equals(address) || t.getOrigin().equals(address))) {
					it.remove();
					removed.add(t);
				}
			}
			int sel = tracks.indexOf(selected);
			activeIndex = sel >= 0 ? sel : 0;
		}
		for (TrackFile t : removed) fireChanged(t);
	}

	public synchronized void clear() {
		TrackFile own = tracks.get(0);
		tracks.clear();
		tracks.add(own);
		activeIndex = 0;
	}

	// ---- inbound track messages: each updates (or first creates) the sender's track ----

	private final Map<String, PointerMessage> pointers = new HashMap<>();
	private UpperKey callTarget;

	/** The sender's track with that number, made and added when it is not known yet. */
	private TrackFile trackOf(Message2 message, int trackNumber) {
		UpperKey sender = message.getHeader().getAddress();
		TrackFile t = find(sender, trackNumber);
		if (t == null) {
			t = new TrackFile();
			t.setKey(new UpperKey(sender.getValue()));
			t.setOrigin(new UpperKey(sender.getValue()));
			t.setAddress(new UpperKey(sender.getValue()));
			t.setTrackNumber(trackNumber);
			addTrack(t);
		}
		return t;
	}

	private void touched(TrackFile t) {
		t.setUpdateTime(System.currentTimeMillis());
		fireChanged(t);
	}

	/** A unit's own position report: its position track (number 0). */
	public void onOwnPosition(Message2 message, AppConstants.MessageOrigin origin) {
		if (!(message instanceof OwnPositionMessage)) return;
		OwnPositionMessage m = (OwnPositionMessage) message;
		TrackFile t = trackOf(m, 0);
		t.setLatitude(m.getLatitude());
		t.setLongitude(m.getLongitude());
		t.getDetails().getNavigation().setHeading(m.getHeading());
		t.getDetails().getNavigation().setSpeed(m.getSpeed());
		t.setEmergency(m.isEmergency());
		t.addHistory(LifeRingApplication.getInstance().getConfig().getMaxTrack());
		touched(t);
	}

	/** A track a unit reports (its track number, position and identity). */
	public void onTrackPosition(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof TrackReport)) return;
		TrackReport m = (TrackReport) packet.getPayload();
		TrackFile t = trackOf(m, m.getTrackNumber());
		t.setLatitude(m.getLatitude());
		t.setLongitude(m.getLongitude());
		t.getDetails().getNavigation().setHeading(m.getHeading());
		t.getDetails().getNavigation().setSpeed(m.getSpeed());
		t.getDetails().getNavigation().setAltitude(m.getAltitude());
		t.getDetails().getSpecific().setTrackType(m.getType());
		t.getDetails().getSpecific().setAffiliation(m.getIdentity());
		if (m.getUnitName() != null) t.setName(new UpperKey(m.getUnitName().getValue()));
		t.addHistory(LifeRingApplication.getInstance().getConfig().getMaxTrack());
		touched(t);
	}

	/** A text report from a unit: kept as the last message of its track. */
	public void onTrackReport(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof TrackReportMessage)) return;
		TrackReportMessage m = (TrackReportMessage) packet.getPayload();
		TrackFile t = trackOf(m, 0);
		t.getDetails().setLastMessage(m.getSummary());
		t.getDetails().setUnread(true);
		t.setNewMessage(true);
		touched(t);
	}

	public void onAirAmplify(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof AirAmplifyMessage)) return;
		TrackFile t = trackOf(packet.getPayload(), 0);
		t.getDetails().getSpecific().applyAirMessage((AirAmplifyMessage) packet.getPayload());
		t.setAmplified(true);
		touched(t);
	}

	public void onSeaAmplify(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof SeaAmplifyMessage)) return;
		TrackFile t = trackOf(packet.getPayload(), ((SeaAmplifyMessage) packet.getPayload()).getMode());
		t.getDetails().getSpecific().applySeaMessage((SeaAmplifyMessage) packet.getPayload());
		t.setAmplified(true);
		touched(t);
	}

	public void onGroundAmplify(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof GroundAmplifyMessage)) return;
		TrackFile t = trackOf(packet.getPayload(), 0);
		t.getDetails().getSpecific().applyGroundMessage((GroundAmplifyMessage) packet.getPayload());
		t.setAmplified(true);
		touched(t);
	}

	public void onSpaceAmplify(Packet packet) {
		if (!(packet.getPayload() instanceof SpaceAmplifyMessage)) return;
		TrackFile t = trackOf(packet.getPayload(), 0);
		t.getDetails().getSpecific().setSpaceData(((SpaceAmplifyMessage) packet.getPayload()).getPayload());
		t.setAmplified(true);
		touched(t);
	}

	public void onSiteAmplify(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof SiteAmplifyMessage)) return;
		TrackFile t = trackOf(packet.getPayload(), 0);
		t.setAmplified(true);
		touched(t);
	}

	public void onIntelAmplify(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof AmplifyMessage)) return;
		TrackFile t = trackOf(packet.getPayload(), 0);
		t.getDetails().setIntelTime(System.currentTimeMillis());
		t.setAmplified(true);
		touched(t);
	}

	/** The record text of a track. */
	public void onTrackAmplify(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof TrackAmplifyMessage)) return;
		TrackAmplifyMessage m = (TrackAmplifyMessage) packet.getPayload();
		// the sender puts the track's number in the track type field
		TrackFile t = trackOf(m, m.getTrackType());
		t.getDetails().setTrackRecordInfo(m.getTrackTextObject());
		t.setAmplified(true);
		touched(t);
	}

	/** The type designator of a unit's track. */
	public void onDlSpec(Packet packet) {
		if (!(packet.getPayload() instanceof TrackSpecMessage)) return;
		TrackSpecMessage m = (TrackSpecMessage) packet.getPayload();
		TrackFile t = trackOf(m, 0);
		t.getDetails().getSpecific().setTypeName(m.getDesignator());
		touched(t);
	}

	/** A unit announces a media file attached to one of its tracks. */
	public void onTrackAttached(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof TrackMessage)) return;
		TrackMessage m = (TrackMessage) packet.getPayload();
		TrackFile t = trackOf(m, m.getTrackId());
		AppConstants.MediaType type = m.getMediaType();
		t.getDetails().setTimeForType(type, m.getDuration());
		t.getDetails().setDurationForType(type, m.getTimestampValue());
		if (m.getLabel() != null) t.getDetails().setAttachedFileName(m.getLabel().getPath());
		if (type == AppConstants.MediaType.PHOTO) t.getDetails().setPhotoAttached(true);
		else if (type == AppConstants.MediaType.AUDIO) t.getDetails().setAudioAttached(true);
		else if (type == AppConstants.MediaType.VIDEO) t.getDetails().setVideoAttached(true);
		touched(t);
	}

	/** A unit asks for the media attached to the own track: that file is uploaded for it, under the track number it asked with. */
	public void onAttachedRequest(Packet packet, AppConstants.MessageOrigin origin) {
		if (!(packet.getPayload() instanceof AttachmentMessage)) return;
		AttachmentMessage m = (AttachmentMessage) packet.getPayload();
		String path = getOwnTrack().getDetails().getFileForType(m.getAttachmentType());
		if (path == null || path.length() <= 0) return;
		LifeRingApplication.getInstance().queueFileTransfer(path, m.getHeader().getAddress().getValue(),
				LifeRingApplication.getInstance().getUserName(), m.getAttachmentTypeChar(), m.getSequence(), "");
	}

	/** Vital signs of a unit, kept in its track's frame. */
	public void onBiometric(Packet packet) {
		if (!(packet.getPayload() instanceof BiometricMessage)) return;
		BiometricMessage m = (BiometricMessage) packet.getPayload();
		TrackFile t = trackOf(m, 0);
		Frame frame = t.getDetails().getFrame();
		if (frame == null) {
			frame = new Frame();
			t.getDetails().setFrame(frame);
		}
		Frame.Body body = new Frame.Body();
		body.setMetrics(new Frame.Metrics(m.getDiastolic(), m.getSpo2() / 100f, m.getSystolic(), m.getHeartRate(), m.getPulse()));
		frame.setBody(body);
		touched(t);
	}

	/** The pointer a unit shows, by sender. */
	public synchronized void onPointer(Packet packet) {
		if (!(packet.getPayload() instanceof PointerMessage)) return;
		PointerMessage m = (PointerMessage) packet.getPayload();
		pointers.put(m.getHeader().getAddress().getValue(), m);
	}

	public synchronized PointerMessage getPointer(UpperKey sender) {return pointers.get(sender.getValue());}

	/** Files a pointer made on this device (the range finder's) under the given key. */
	public synchronized void setPointer(UpperKey key, PointerMessage m) {pointers.put(key.getValue(), m);}

	/**
	 * Asks for the tracks of the target (every unit for "*"): the updates already sent are
	 * forgotten, so the next ones go out again, and the own track report is sent to it.
	 */
	public void requestTracks(UpperKey target) {
		synchronized (this) {
			attachedSent.clear();
			amplifySent.clear();
		}
		LifeRingApplication.getInstance().getMessageProcessor().sendTrackReport(getOwnTrack(), target, false, false);
	}

	/** In hub mode, relays a track report to the target. */
	public void broadcastTrack(TrackFile track, UpperKey target) {
		LifeRingApplication.getInstance().getMessageProcessor().sendTrackReport(track, target, false, false);
	}

	/** Shows only the tracks within the application's range (km) of the own track. */
	public synchronized void refreshRange() {
		double rangeKm = LifeRingApplication.getInstance().getRange();
		TrackFile own = getOwnTrack();
		for (TrackFile t : tracks) {
			if (t.isOwnTrack()) continue;
			t.setVisible(rangeKm <= 0 || distanceKm(own.getLatitude(), own.getLongitude(), t.getLatitude(), t.getLongitude()) <= rangeKm);
		}
	}

	/** Great-circle distance in kilometres. */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A voice call from the command's sender starts: its track shows push-to-talk active. */
	public synchronized void startCall(CommandMessage command) {
		callTarget = new UpperKey(command.getHeader().getAddress().getValue());
	}

	public synchronized UpperKey getCallTarget() {return callTarget;}

	/** Marks the caller's track as talking and tells the listeners. */
	public void showCall(UpperKey target) {
		TrackFile t = findTrack(target);
		if (t != null) {
			t.setPttActive(true);
			fireChanged(t);
		}
	}

	public void endCall() {
		TrackFile t;
		synchronized (this) {
			t = callTarget == null ? null : findTrack(callTarget);
			callTarget = null;
		}
		if (t != null) {
			t.setPttActive(false);
			fireChanged(t);
		}
	}

	// ---- the own position and the locally made tracks ----
	private int updateInterval;
	private app.gps.FixReading lastReading;

	/** A position fix of the device: the own track moves there. */
	public void recordLocation(android.location.Location location) {
		if (location == null) return;
		TrackFile own = getOwnTrack();
		own.setLatitude(location.getLatitude());
		own.setLongitude(location.getLongitude());
		if (location.hasBearing()) own.getDetails().getNavigation().setHeading(location.getBearing());
		if (location.hasSpeed()) own.getDetails().getNavigation().setSpeed(location.getSpeed());
		if (location.hasAltitude()) own.getDetails().getNavigation().setAltitude(location.getAltitude());
		own.getDetails().getNavigation().setTimestamp(location.getTime());
		touched(own);
	}

	/** The last reading of the external position source. */
	public synchronized void recordReading(app.gps.FixReading reading) {lastReading = reading;}
	public synchronized app.gps.FixReading getLastReading() {return lastReading;}

	public void setUpdateInterval(int seconds) {updateInterval = seconds;}
	public int getUpdateInterval() {return updateInterval;}
	public void setSessionName(String name) {getOwnTrack().setName(new UpperKey(name));}
	/** The own address the settings take is the own track's key, origin and address, as a sender's is for its tracks. */
	public void setOwnAddress(UpperKey address) {
		TrackFile own = tracks.get(0);
		own.setKey(new UpperKey(address.getValue()));
		own.setOrigin(new UpperKey(address.getValue()));
		own.setAddress(new UpperKey(address.getValue()));
	}
	public TrackFile getActiveSession() {return getActiveTrack();}
	public TrackFile findSession(UpperKey key) {return findTrack(key);}
	public TrackFile findTrackFile(UpperKey origin, int trackNumber) {return find(origin, trackNumber);}
	public TrackFile getSession(int trackNumber) {return getTrack(trackNumber);}
	public TrackFile updateSession(TrackFile track, boolean notify) {return updateTrack(track, notify);}

	/** The own-origin track showing that stream. */
	public synchronized TrackFile findTrackByStream(UpperKey owner, long streamId) {
		for (TrackFile t : tracks) {
			if (t.getUserKey().equals(owner) && String.valueOf(streamId).equals(t.getStreamId())) return t;
		}
		return null;
	}

	/**
	 * Makes a track of the own unit at the position and returns its track number, the next one
	 * free after the own unit's tracks.
	 */
	public synchronized int createTrack(double latitude, double longitude, AppConstants.AffiliationType affiliation,
			AppConstants.TrackType type, String name, String detail, boolean local) {
		TrackFile own = getOwnTrack();
		int number = 1;
		for (TrackFile t : tracks) {
			if (t.getOrigin().equals(own.getOrigin()) && t.getTrackNumber() >= number) number = t.getTrackNumber() + 1;
		}
		TrackFile t = new TrackFile();
		t.setKey(new UpperKey(own.getKey().getValue()));
		t.setOrigin(new UpperKey(own.getOrigin().getValue()));
		t.setAddress(new UpperKey(own.getAddress().getValue()));
		t.setTrackNumber(number);
		t.setLatitude(latitude);
		t.setLongitude(longitude);
		t.setName(new UpperKey(name));
		t.getDetails().getSpecific().setAffiliation(affiliation);
		t.getDetails().getSpecific().setTrackType(type);
		if (detail != null) t.setInfo(detail);
		t.setTemporary(!local);
		addTrack(t);
		touched(t);
		return number;
	}

	public int createTrack(double latitude, double longitude, AppConstants.AffiliationType affiliation,
			AppConstants.TrackType type, String name, String detail, boolean local, boolean persistent) {
		int number = createTrack(latitude, longitude, affiliation, type, name, detail, local);
		TrackFile t = find(getOwnTrack().getOrigin(), number);
		if (t != null) t.setPersistent(persistent);
		return number;
	}

	/** A track (a report's session) at the position; returns its track number. */
	public int addSession(double latitude, double longitude, AppConstants.AffiliationType affiliation,
			AppConstants.TrackType type, String name) {
		return createTrack(latitude, longitude, affiliation, type, name, null, true);
	}

	public TrackFile findTrack(UpperKey key, int trackNumber) {return find(key, trackNumber);}

	public int addTrack(double latitude, double longitude, AppConstants.AffiliationType affiliation,
			AppConstants.TrackType type, String name) {
		return addSession(latitude, longitude, affiliation, type, name);
	}

	/** Creates the track and returns its position in the list (see getTrackAt). */
	public synchronized int addTrack(double latitude, double longitude, AppConstants.AffiliationType affiliation,
			AppConstants.TrackType type, String name, String detail, boolean local, boolean persistent) {
		createTrack(latitude, longitude, affiliation, type, name, detail, local, persistent);
		return tracks.size() - 1;
	}

	/** A track dragged on the map moves to the new position. */
	public void moveTrack(TrackFile track, double latitude, double longitude) {
		if (track == null) return;
		track.setLatitude(latitude);
		track.setLongitude(longitude);
		track.setChanged(true);
		touched(track);
	}

	/** The position the user sets while GPS is denied stands for the own position. */
	public void setGpsDeniedLocation(android.location.Location location) {recordLocation(location);}

	/** Asks every unit for its tracks. */
	public void ping() {requestTracks(new UpperKey("*"));}

	/** The track's cached picture, scaled down to fit width x height; null when there is none. */
	public android.graphics.drawable.Drawable getPicture(TrackFile track, int width, int height) {
		if (track == null) return null;
		String path = track.getDetails().getPhotoPath();
		if (path == null || path.length() == 0 || !new java.io.File(path).isFile()) return null;
		android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(path, bounds);
		android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (width > 0 && height > 0 && (bounds.outWidth / (opts.inSampleSize * 2) >= width
				|| bounds.outHeight / (opts.inSampleSize * 2) >= height)) {
			opts.inSampleSize *= 2;
		}
		android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path, opts);
		return bitmap == null ? null
				: new android.graphics.drawable.BitmapDrawable(LifeRingApplication.getInstance().getResources(), bitmap);
	}

	/** The site's image, scaled down to fit width x height; null when there is none. */
	public android.graphics.drawable.Drawable loadSiteImage(TrackFile track, int width, int height) {
		return getPicture(track, width, height);
	}
}
