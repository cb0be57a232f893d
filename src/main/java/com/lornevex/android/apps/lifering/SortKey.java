package com.lornevex.android.apps.lifering;

import app.messages.DBRecord;
import app.messages.TrackFile;

public class SortKey {    
    Object  value;
    
    public SortKey( Object value ) {
        this.value = value;
    }
    
    public int compareTo2( SortKey that ) {
		if (this.value instanceof TrackFile
				&& !(that.value instanceof TrackFile))
			return -1;
		else if (this.value instanceof DBRecord
				&& that.value instanceof TrackFile)
			return 1;
		else if (this.value instanceof DBRecord && that.value instanceof DBRecord) {
			String temp1=LifeRingApplication.getInstance().getRecordName((DBRecord)this.value);
			String temp2=LifeRingApplication.getInstance().getRecordName((DBRecord)that.value);
			return temp1.compareTo(temp2);
		}
		else if (this.value instanceof TrackFile
				&& that.value instanceof TrackFile) {
			int mValue = ((TrackFile) this.value)
					.compareByRouteName((TrackFile) that.value);
			return mValue;
		}
		return 0;
	}   
    
  }
