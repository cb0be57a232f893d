/*
 * Listens for range finder broadcasts and turns each accepted measurement into a dialog of
 * actions. A measurement is accepted only when its "data" extra contains both "d" and "a";
 * otherwise a short error toast is shown. The text is split on carriage returns, parsed into a map
 * point by LifeRingMain, and handed with the dialog's radio group to LaserActionClickListener.
 */
package com.lornevex.android.apps.lifering;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;

import org.velrolor.osm.util.GeoPoint;

class RangeFinderReceiver extends BroadcastReceiver {
	/**
	 * Last action chosen in the dialog, written by LaserActionClickListener; 0 means none yet, so
	 * the first dialog opens with its layout's default selection.
	 */
	int checkedId = 0;
	final LifeRingMain main;

	RangeFinderReceiver(LifeRingMain main) {
		super();
		this.main = main;
	}

	private void showLaserDialog(String data) {
		String[] fields = data.split("\r");

		// Text with no carriage return yields one field and no dialog.
		if (fields != null && fields.length > 1) {
			GeoPoint gPoint = LifeRingMain.parseRangePoint(main, fields);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(main);
			LayoutInflater inflater = (LayoutInflater)main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View eventLayout = inflater.inflate(R.layout.laser_dialog,null);
			RadioGroup group = (RadioGroup)eventLayout.findViewById(R.id.radio_group_laser);

			if (checkedId > 0) {
				group.check(checkedId);
			}
			
			builder.setTitle("Choose action for Range Finder").setView(eventLayout)
			.setPositiveButton(R.string.ok, new LaserActionClickListener(this, group, gPoint, data));
			
			DialogStyler.createStyledDialog(builder, main);
		}
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.lornevex.android.private.ACTION_RANGE_FINDER".equals(action)) {
			String data = intent.getStringExtra("data");
			if (data != null && data.contains("d") && data.contains("a")) {
				showLaserDialog(data);
			}
			else {
				Toast.makeText(main, "Laser Range Finder measurement error", Toast.LENGTH_SHORT).show();
			}		
		}			
	}
}
