package com.lornevex.android.apps.lifering.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.lornevex.android.apps.lifering.LifeRingApplication;

/**
 * One line describing the device's state for the user log: battery level, charging and network.
 */
public class DeviceStatus {

	public static String describeStatus() {
		Context context = LifeRingApplication.getInstance();
		if (context == null) {
			return "Device status unavailable";
		}
		StringBuilder sb = new StringBuilder("Battery ");
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level >= 0 && scale > 0) {
			sb.append(level * 100 / scale).append('%');
		} else {
			sb.append("unknown");
		}
		int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		if (plugged != 0) {
			sb.append(" (charging)");
		}
		sb.append(", network ");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			sb.append(info.getTypeName());
		} else {
			sb.append("none");
		}
		return sb.toString();
	}
}
