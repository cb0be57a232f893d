/*
 * Keeps a mailbox of up to 250 ListEntry objects in one static list shared by all instances,
 * locking on that list for each operation. hasMatchingEntry compares a TrackFile's route text
 * against a field chosen by each entry's kind.
 */
package app.messages;

import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.LinkedList;

public class SegmentList {

	private static final String logTag = AppConstants.appTag;
	private static final String className = SegmentList.class.getSimpleName();

	/**
	 * Static, so every SegmentList, including the one returned by getStatusMessages, sees the same
	 * entries.
	 */
	private static LinkedList<ListEntry> segments = new LinkedList<ListEntry>();

	/**
	 * Constructor
	 */
	public SegmentList() {
	}

	public boolean clear() {
		synchronized(segments) {
			segments.clear();
			return true;
		}
	}

	/**
	 * The index check runs inside the lock, so the index is checked against the current size.
	 */
	public boolean removeSegment(int _idx) {
		boolean ok = true;

		synchronized(segments) {
			// An out-of-range index returns false and removes nothing.
			if (_idx >= 0 && _idx < segments.size()) {
				segments.remove(_idx);
				return true;
			} else {
				ok = false;
				Log.e(logTag, String.format("%s - Error adding drawing segment entry to list - segment was null", className));
			}
		}
		return ok;
	}

	public boolean addSegment(ListEntry seg) {
		boolean ok = true;
		if (seg != null) {
			synchronized (segments) {
				// At 250 entries a "Mail Box Full" message is shown and the new entry is rejected
				// with false.
				if (segments.size() >= 250) {
					LifeRingApplication.getInstance().showMessage("Mail Box Full", 1, 'N', "FreeTextMsgList::" +
							"addFreeTextMessage", true);
					return false;
				}
				segments.add(seg);
			}
		} else {
			ok = false;
			Log.e(logTag, String.format("%s - Error adding drawing segment entry to list - segment was null", className));
		}
		return ok;
	}


	public boolean hasMatchingEntry(TrackFile _pos) {
		SegmentList acceptedList = LifeRingApplication.getInstance().getStatusMessages();
		ListEntry iterEntry;
		Object payload;
		if (acceptedList != null) {
			for (int i=0; i<acceptedList.size(); i++) {
				iterEntry = acceptedList.getSegment(i);
				if (_pos  != null && iterEntry != null && (payload =iterEntry.getPayload())!= null) {
					String fields="";
					// Kind 0 compares getEta, 1 compares getCountry and 2 compares getKind. Any
					// other kind keeps "", so it matches only a route that is blank after
					// trimming.
					switch (iterEntry.kind) {
						case 0:fields = ((VesselRecord) payload).getEta();   		break;
						case 1:fields = ((UserProfile) payload).getCountry();		break;
						case 2:fields = ((TrackRecord2) payload).getKind();    	break;
						default:break;
					}
					// Both sides are trimmed, so " A1 " matches "A1", and the first match returns
					// true.
					if (_pos.getRoute().getText().trim().equals(fields.trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}


	public int size() {
		synchronized(segments){
			return segments == null || segments.isEmpty() ? 0 : segments.size();
		}
	}

	public ListEntry getSegment(int _idx) {
		synchronized(segments){
			// Returns null rather than throwing for an index outside the list.
			return (_idx < 0 || _idx >= segments.size() || segments.isEmpty()) ? null : segments.get(_idx);
		}
	}

}
