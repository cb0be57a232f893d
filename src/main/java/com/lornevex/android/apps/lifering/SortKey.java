/*
 * Wraps a TrackFile or DBRecord so lists can be ordered with track files before records, track
 * files by route name and records by the name the application gives them. Any other pairing
 * compares as equal.
 */
package com.lornevex.android.apps.lifering;

import app.messages.DBRecord;
import app.messages.TrackFile;

public class SortKey {    
    Object  value;
    
    public SortKey( Object value ) {
        this.value = value;
    }
    
    public int compareTo( SortKey that ) {
		if (this.value instanceof TrackFile
				&& !(that.value instanceof TrackFile))
			return -1;
		else if (this.value instanceof DBRecord
				&& that.value instanceof TrackFile)
			return 1;
		else if (this.value instanceof DBRecord && that.value instanceof DBRecord) {
			String thisName=LifeRingApplication.getInstance().getRecordName((DBRecord)this.value);
			String thatName=LifeRingApplication.getInstance().getRecordName((DBRecord)that.value);
			return thisName.compareTo(thatName);
		}
		else if (this.value instanceof TrackFile
				&& that.value instanceof TrackFile) {
			return ((TrackFile) this.value)
					.compareByRouteName((TrackFile) that.value);
		}
		return 0;
	}   
    
  }
