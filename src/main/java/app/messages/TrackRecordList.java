/*
 * Looks up TrackRecord entries by a linear scan that returns the first record whose trackId equals
 * the key. The phone-number and address lookups first turn their input into a Description key, and
 * any null input returns null.
 */
package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

import java.util.ArrayList;

public class TrackRecordList{
	
	@SuppressWarnings("unused")
	private static final String TAG = AppConstants.appTag;

	private ArrayList<TrackRecord> entries = new ArrayList<TrackRecord>(32);
	
	public TrackRecord findByTrackId(Description trackId) {
		if (trackId != null) {
			for (TrackRecord trackRecord : entries) {
				if (trackRecord.getTrackId().equals(trackId)) return trackRecord;
			}
		}
		return null;
	}
	
	public TrackRecord findByPhoneNumber(ShortString phoneNumber) {
		if (phoneNumber != null) {
			Description address = phoneNumber.getAddress();
			return findByTrackId(address);
		}
		return null;
	}
	
	public TrackRecord findByAddress(String addressStr) {
		if (addressStr != null) {
			// A new Description built from the text serves as the key, so matching relies on
			// Description's equals.
			Description addressObj = new Description(addressStr);
			return findByTrackId(addressObj);
		}
		return null;
	}
}
