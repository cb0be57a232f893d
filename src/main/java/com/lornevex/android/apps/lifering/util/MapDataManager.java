package com.lornevex.android.apps.lifering.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.File;
import java.util.ArrayList;

import app.messages.NamePair;

/**
 * This singleton class tracks which maps are stored locally on the system
 * and sends map chipping requests to the external chipper app.
 *
 */
public class MapDataManager {
	private LifeRingApplication app;
	private static MapDataManager instance;
	private boolean chipperInstalled;
	
	// Estimate of the area requested from the chipper but not yet received
	private int requestedArea = 0;

	private static final String militaryMapsDir = Environment.getExternalStorageDirectory().toString() + "/lifering/mapdata/military_maps/";
	private static final String commercialMapsDir = Environment.getExternalStorageDirectory().toString() + "/lifering/mapdata/commercial_maps/";
	private static final String imageryDir = Environment.getExternalStorageDirectory().toString() + "/lifering/mapdata/imagery/";

	// Broadcast receiver to listen for map invalidation messages
	private static BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
		   @Override
		   public void onReceive(Context context, Intent intent) {
			   instance.requestedArea--;
		   }
	};
	
	// Broadcast receiver for failed chipper requests; requests the same area again from OS maps
	private static BroadcastReceiver chipperFailedReceiver = new BroadcastReceiver() {
		   @Override
		   public void onReceive(Context context, Intent intent) {
			   instance.requestedArea--;
			   ArrayList<NamePair> types = new ArrayList<NamePair>();
			   types.add(new NamePair("RASTER","OS"));
			   ArrayList<NamePair> newMaps = instance.app.getConfig().filterByType("TYPE",instance.app.getConfig().toSelectionList(new String[] {intent.getStringExtra("type")}),types);
			   instance.app.getMapRequestManager().sendMapRequest(intent.getLongExtra("y",0),intent.getLongExtra("x",0), intent.getLongExtra("y",0),intent.getLongExtra("x",0), (int)intent.getLongExtra("zoom", 0), false, newMaps);
		   }
	};
	
	public MapDataManager() {
		instance = this; 
		app = LifeRingApplication.getInstance();
		try {
			app.getPackageManager().getPackageInfo("com.lornevex.android.apps.omtiler", PackageManager.GET_ACTIVITIES);
			chipperInstalled = true;
		} catch (Exception e1) {
			chipperInstalled = false;
		}

		if (chipperInstalled) {
			// Connect receivers to receive broadcasted messages from chipper
			app.registerReceiver(invalidateReceiver, new IntentFilter("com.lornevex.android.apps.lifering.MAP_INVALIDATE"));
			app.registerReceiver(chipperFailedReceiver, new IntentFilter("com.lornevex.android.apps.lifering.CHIPPER_FAILED"));
		}
	}
	
	// Provides list of maps that are configured but not yet stored locally on disk
	// Can be used to decide which map sources to request to the chipper
	public static ArrayList<NamePair> getUnavailableMaps(ArrayList<NamePair> mapSelections) {
		ArrayList<NamePair> unavailableMaps = new ArrayList<NamePair>();
		ArrayList<NamePair> availableMaps = getAvailableLocalMaps(mapSelections);
		
		for(NamePair pair : mapSelections) {
			if (!availableMaps.contains(pair)) {
				unavailableMaps.add(pair);
			}
		}
		return unavailableMaps;
	}

	/**
	 * Scan the file system to determine if a map exists
	 * 
	 * @param pair
	 * @return boolean
	 */
	private static boolean isLocalMapPresent(NamePair pair) {
		File dir = null;
		
		if (pair.getSecond().equals("MM")) {
			dir = new File(militaryMapsDir);
		}
		else if (pair.getSecond().equals("CM")) {
			dir = new File(commercialMapsDir);
		}
		else if (pair.getSecond().equals("UI")) {
			dir = new File(imageryDir);
		}
		else if (pair.getSecond().equals("OS")) {
			return false;
		}
		else {
			return false;
		}
		
		return dir.exists(); 
	}
	
	// Checks to see what subset of a list of maps are actually 
	// present on device, so these can be shown in map settings list
	public static ArrayList<NamePair> getAvailableLocalMaps(ArrayList<NamePair> mapList) {
		ArrayList<NamePair> availableMaps = new ArrayList<NamePair>();
		
		for(NamePair pair : mapList) {
			// OS maps are never counted as local
			if (pair.getSecond().equals("OS")) {
				continue;
			}
			if (isLocalMapPresent(pair)) {
				availableMaps.add(pair);
			}
		}
		return availableMaps;
	}
	
	public void unregisterReceivers() {
		try {
			app.unregisterReceiver(invalidateReceiver);
			app.unregisterReceiver(chipperFailedReceiver);				
		}
		catch(Exception e) { 
			// just in case it doesn't exist
		}
	}
	
	///////////////////////// Request Map Chipping from external app //////////////////////////////
	public void requestChipping(long nt, long wt, long st, long et, int zoom, ArrayList<NamePair> mapList) {
		if (!isChipperInstalled()) {
			// Chipper app not installed
			return;
		}
		
		if (mapList.size() == 0) {
			// No maps requested
			return;
		}
		
		// Maintain an estimate of the requested area
		requestedArea = (int) Math.abs((nt - st) * (wt - et));
		
		// Semicolon-separated list of requested map types
		String options = "";
		for(NamePair pair : mapList) {
			options = options + pair.getSecond() + ";";
		}
		// Invoke the chipper
		Intent chipIntent = new Intent("com.lornevex.android.apps.lifering.CHIPPER_REQUEST");
		chipIntent.setPackage("com.lornevex.android.apps.omtiler");
		chipIntent.putExtra("nt",nt);
		chipIntent.putExtra("wt",wt);
		chipIntent.putExtra("st",st);
		chipIntent.putExtra("et",et);
		chipIntent.putExtra("zoom", zoom);
		chipIntent.putExtra("options",options);
		
		app.sendBroadcast(chipIntent);
	
	}
	
	public boolean isChipperInstalled() {
		return chipperInstalled;
	}
		
}
