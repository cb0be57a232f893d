/*
 * Identifies a track by trackId alone. equals delegates to trackId, and a record with a null
 * trackId equals nothing, itself included; hashCode hashes trackId's text, or returns 0 when it is
 * null.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

public class TrackRecord{
	
	@SuppressWarnings("unused")
	private static final String TAG = AppConstants.appTag;

	private Description trackId;
	private ShortText source;

	public Description getTrackId() {return trackId;}
	public ShortText getSource() {return source;}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof TrackRecord) {
			if (trackId != null) {
				TrackRecord other = (TrackRecord)o;
				if (trackId.equals(other.trackId)) return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return trackId != null ? trackId.getText().hashCode() : 0;
	}
	
}
