package app.messages;

/**
 * This class is used to track the types of objects which can be stored in a SegmentList
 *
 */
public class ListEntry {

	Object payload;
	/**
	 * Stays -1 for any payload that is none of the three types. The payload is stored either way.
	 */
	public int kind = -1; // 0 = VesselRecord, 1 = UserProfile, 2 = TrackRecord2

	/**
	 * Constructor
	 */
	public ListEntry() {
	}

	/**
	 * Constructor
	 */
	public ListEntry(Object _segment) {
		if (_segment instanceof UserProfile) {
			kind = 1;
		} else if (_segment instanceof TrackRecord2) {
			kind = 2;
		} else if (_segment instanceof VesselRecord) {
			kind = 0;
		}
		this.payload = _segment;
	}

	public Object getPayload() {
		return payload;
	}
}
