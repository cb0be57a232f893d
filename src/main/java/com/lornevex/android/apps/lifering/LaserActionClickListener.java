/*
 * Handles the OK button of the range finder dialog by acting on whichever radio button is checked.
 * The choice is written back to the owning RangeFinderReceiver, which preselects it the next time
 * it builds the dialog. Depending on the choice, the parsed point is shown on the map, the fires
 * overlay is opened with the raw measurement text, a pointer message is built and stored, or the
 * point is shown and onAdd2525Track is called. Exceptions from any branch are logged, not thrown.
 */
package com.lornevex.android.apps.lifering;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.Logger2;
import com.lornevex.android.widget.CommandTable;

import org.velrolor.osm.util.GeoPoint;

import app.protocol.message.PointerMessage;
import app.messages.AppPreferences;

class LaserActionClickListener implements DialogInterface.OnClickListener {
	final String data;
	/**
	 * Parsed from the measurement and may be null; the cursor and pointer branches do nothing when
	 * it is.
	 */
	final GeoPoint point;
	final RadioGroup group;
	final RangeFinderReceiver receiver;

	LaserActionClickListener(RangeFinderReceiver receiver, RadioGroup group, GeoPoint point, String data) {
		super();
		this.receiver = receiver;
		this.group = group;
		this.point = point;
		this.data = data;
	}

	@Override
	public void onClick(DialogInterface di, int which) {
		try {
			// With no button checked this is -1, which matches no case, and the receiver will not
			// preselect it because it only restores values above 0.
			receiver.checkedId = group.getCheckedRadioButtonId();
			switch (receiver.checkedId) {
			case R.id.laser_cursor:
				if (point != null) {
					LifeRingMain.showPointOnMap(receiver.main, point);
				}
				break;
			case R.id.laser_cff:
				receiver.main.showLaserOverlay(CommandTable.firesKey, true, data);
				break;
			case R.id.laser_pointer:
				if (point != null) {
					PointerMessage msg = new PointerMessage();
					// A range finder pointer marks a point, not a direction.
					msg.setDirection(false);
					msg.setLatitude(point.getLatitudeDouble());
					msg.setLongitude(point.getLongitudeDouble());
					msg.setSource(AppConstants.SourceType.SRC_MANUAL);
					// The pointer store is the session manager's, by sender: this unit's own pointer, and
					// the same pointer filed under the current session's key.
					LifeRingMain.app.callActive().setPointer(AppPreferences.getOwnTrack().getAddress(), msg);
					LifeRingMain.app.callActive().setPointer(AppPreferences.getCurrent().getKey(), msg);
				}
				break;
			case R.id.laser_marker:
				LifeRingMain.showPointOnMap(receiver.main, point);
				receiver.main.onAdd2525Track(null);
				break;
			}
		} catch (Exception e) {
			Logger2.error(LifeRingMain.logTag, "Laser exception e:" + e.getMessage() );
		}
	}
};
