package app.messages;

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

	/** Records the media state of a transfer (kind P, A or V) on the track of that origin and track id. */
	public synchronized void updateFixState(UpperKey origin, int trackId, char kind, int state) {
		for (TrackFile t : tracks) {
			if ((t.getOrigin().equals(origin) || t.getKey().equals(origin)) && t.getTrackId() == trackId) {
				t.setMediaState(state);
				if (kind == 'P') t.setHasPhoto(true);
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
			if (t.getRoute().getValue().equalsIgnoreCase(alias) || t.getName().getValue().equalsIgnoreCase(alias)) return t;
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
		Iterator<TrackFile> it = tracks.iterator();
		while (it.hasNext()) {
			TrackFile t = it.next();
			if (!t.isOwnTrack() && t.getTimeoutSec() > 0 && now - t.getUpdateTime() > t.getTimeoutSec() * 1000L) {
				it.remove();
			}
		}
		for (int i = 0; i < tracks.size(); i++) tracks.get(i).setIndex(i);
	}

	public synchronized void clear() {
		TrackFile own = tracks.get(0);
		tracks.clear();
		tracks.add(own);
		activeIndex = 0;
	}
}
