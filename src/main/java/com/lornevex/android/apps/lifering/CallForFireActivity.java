/*
 * Lets the user confirm a call for fire at a map point passed in by the caller, then sends one
 * alert per eligible track. onCreate reads zoom, position, range and bearing from the intent
 * extras, then builds the target-type spinner, the map and the labels in that order. Pressing OK
 * walks the session's tracks, fills an AlertEntry for each through prepareRequest and sendTalert,
 * and reports RESULT_OK if any was sent. Cancel and Back return RESULT_CANCELED with the position.
 * A private exit broadcast closes the screen.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.widget.CommandTable;

import app.messages.AlertEntry;
import app.messages.TrackFile;
import app.messages.UpperKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.velrolor.osm.ResourceProxy;
import org.velrolor.osm.util.GeoPoint;
import org.velrolor.osm.views.OpenStreetMapView;
import org.velrolor.osm.views.overlay.MyLocationOverlay;
import org.velrolor.osm.views.overlay.OpenStreetMapViewItemizedOverlay;
import org.velrolor.osm.views.overlay.OpenStreetMapViewOverlay;
import org.velrolor.osm.views.overlay.OpenStreetMapViewOverlayItem;

public class CallForFireActivity extends BaseActivity {

	/**
	 * The marker argument is not passed on; drawing uses the activity's dropPointDrawable instead.
	 */
	public class DropPointItem extends OpenStreetMapViewOverlayItem {
		public DropPointItem(String aTitle, String aDescription,
				GeoPoint aGeoPoint, Drawable marker) {
			super(aTitle, aDescription, aGeoPoint);
		}
	}

	public class FireOverlay extends
			OpenStreetMapViewItemizedOverlay<DropPointItem> {
		public FireOverlay(final Context ctx,
				final List<DropPointItem> aList,
				OpenStreetMapViewItemizedOverlay.OnItemTapListener<DropPointItem> aOnItemTapListener,
				ResourceProxy pResourceProxy) {
			super(ctx, aList, aOnItemTapListener, pResourceProxy);
		}

		/**
		 * Each item is drawn with the shared dropPointDrawable at the bounds set in
		 * addDropPointMarker, not at curScreenCoords; any draw error is swallowed.
		 */
		@Override
		protected void onDrawItem(Canvas c, int index, Point curScreenCoords,
				View mapView) {
			 try { dropPointDrawable.draw(c); } catch (Exception e) { ; }
		}
	} 

	/**
	 * Text from the caller's extras; either may be null, which keeps its label hidden.
	 */
	String range, bearing;

	/**
	 * Pixel position of the target, filled in setupMap and read by addDropPointMarker.
	 */
	Point mapPoint = new Point();
	TextView latText, lonText, rangeText, bearingText;

	private List<OpenStreetMapViewOverlay> overlays;
	private FireOverlay fireOverlay;
	OpenStreetMapView mapView;
	Spinner targetTypeSpinner;
	Drawable dropPointDrawable;
	DropPointItem dropPointItem;

	double latitude, longitude;

	private Button okButton;
	private Button cancelButton;

	/**
	 * Zero when the intent has no extras, since Bundle.getInt defaults to 0.
	 */
	int zoomLevel;

	LifeRingApplication app = LifeRingApplication.getInstance();
	
	/**
	 * Format is "type;sequence;lat;lon", e.g. type A, sequence 7, 34.5, -117.25 gives
	 * "A;7;34.5;-117.25". The sequence is read as it stands when this is called.
	 */
	private String buildMessage(AlertEntry entry) {
		StringBuffer buf = new StringBuffer();

		buf.append(targetTypeSpinner.getSelectedItem().toString() + ";");
		buf.append(entry.getSequence() + ";");
		buf.append(latitude + ";");
		buf.append(longitude);

		String str = buf.toString().trim();

		return str;
	}

	/**
	 * Overwrites the payload with unitName, then returns false in airplane mode or when the
	 * payload or target name is empty or the sequence is negative. Returns true once the entry is
	 * handed to the sender.
	 */
	private boolean sendTalert(String unitName, AlertEntry entry) {

		entry.setPayload(unitName);
		if (LifeRingApplication.getInstance().getMapSettings().isAirplaneMode()) {
			return false;
		}

		if ((entry.getPayload()==null) || (entry.getPayload().length()<=0)) {
			return false;
		}

		if (entry.getSequence() < 0) {
			return false;
		}

		if ((entry.getTargetName()==null) || (entry.getTargetName().length()<=0)) {
			return false;
		}

		app.getSender().send("TALERT", entry);
		return true;
	}

	/**
	 * Runs buildMessage only after the caller has set the sequence, so the message carries that
	 * sequence.
	 */
	private AlertEntry prepareRequest(AlertEntry entry) {

		entry.setStatus(CommandTable.firesKey);
		entry.setDestination(buildMessage(entry));
		entry.setMode('T');
		return entry;
	}

	private void setupMap() {
		app.getConfig().setEnabled(true);
		app.applyRasterSources(mapView);

		// onCenter stays true only while setCenter runs.
		mapView.setZoomLevel(zoomLevel);
		mapView.onCenter = true;
		GeoPoint point = new GeoPoint(latitude, longitude);
		mapView.getController().setCenter(point);
		mapView.onCenter = false;
	
		ResourceProxy rp = new AppResourceProxy(getApplicationContext());
		mapView.setResourceProxy(rp);

		// add current location

		this.mapView.getOverlays().add(
		new MyLocationOverlay(this.getBaseContext(), this.mapView, rp));

		// mapPoint must be filled before addDropPointMarker, because the marker bounds are taken
		// from it.
		mapView.getProjection().toMapPixels(new GeoPoint(latitude, longitude),
				mapPoint);
		addDropPointMarker();

		overlays = mapView.getOverlays();

		final Display display = getWindowManager().getDefaultDisplay();
		final int width = display.getWidth();
		// The map takes the full screen width and half its height, e.g. 800 pixels high gives 400.
		final int height = (int) (display.getHeight() * 0.5);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		mapView.setLayoutParams(params);

		List<DropPointItem> list = new ArrayList<DropPointItem>();
		list.add(dropPointItem);
		// The overlay holds one item and has no tap listener.
		fireOverlay = new FireOverlay(this, list, null, rp);
		overlays.add(fireOverlay);
	}

	private void setupTargetSpinner() {
		// Does nothing when the layout has no target_type view.
		if (targetTypeSpinner==null) return;

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		this, R.array.target_type_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		targetTypeSpinner.setAdapter(adapter);
	}

	private void updateInfoLabels() {
		try {
			latText.setText("Lat:" + String.format("%.4f", latitude));
			lonText.setText("Lon:" + String.format("%.4f", longitude));

			// Range and bearing labels become visible only when their text is non-empty.
			if ((range != null) && (range.length() > 0)) {
				rangeText.setText("Range: " + range);
				rangeText.setVisibility(View.VISIBLE);
			}
			if ((bearing != null) && (bearing.length() > 0)) {
				// The bearing is cut at its first dot, e.g. "123.7" shows as "Bearing: 123".
				int pos = bearing.indexOf(".");
				bearingText.setText("Bearing: " +
						((pos<0)? bearing : bearing.substring(0, pos)));
				bearingText.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) { ; }
	}
	
	private void addDropPointMarker() {
		
		dropPointDrawable = getResources().getDrawable(R.drawable.drop_point);
		
		final int markerWidth = dropPointDrawable.getIntrinsicWidth();
		final int markerHeight = dropPointDrawable.getIntrinsicHeight();

		// The bounds start two marker sizes up and left of the point and span three sizes, e.g.
		// width 20 at x=100 gives left 60 and right 120.
		final int left = mapPoint.x - (markerWidth << 1);
		final int top = mapPoint.y - (markerHeight << 1);
		dropPointDrawable.setBounds(left, top, left + (markerWidth * 3), 
									top + (markerHeight * 3));

		dropPointItem = new DropPointItem("", "", new GeoPoint(latitude, longitude), 
							dropPointDrawable);	
	}

	final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;

			int id = v.getId();
			if (id == R.id.ok) {	// let remote units know
				boolean ok = false;
				Iterator<TrackFile> it =
					LifeRingApplication.getInstance().getSessionManager().getTracks().iterator();
				// Every entry gets the current channel config id as its level.
				int level = LifeRingApplication.getInstance().getChannelConfig().getId();

				while (it.hasNext()) {
					AlertEntry entry = new AlertEntry();
					entry.setLevel(level);
					TrackFile track = it.next();

					if (track==null) continue;
					UpperKey requestor = track.getOrigin();
					// Tracks with no origin, paused, or with disabled settings are skipped.
					if ((requestor==null) || (track.isPaused()) ||
							(!track.getStatistics().getSettings().isEnabled())) {
						continue;
					}
					try {
						entry.setSource(track.getRoute().getName());
						entry.setPayload(requestor.getValue());
						if (track.getStatistics().getSettings().isTargetEnabled()) {
							// The track id is used as the sequence only when targeting is enabled
							// for that track.
							entry.setSequence(track.getTrackId());
						}
						prepareRequest(entry);
						// ok means the entry of at least one eligible track was sent.
						if (sendTalert(requestor.getValue(), entry)) ok = true;
					} catch (Exception e) { ; }
				}
				if (!ok) {
					Toast.makeText(CallForFireActivity.this,
						"No fire support unit(s) available to receive this request",
						Toast.LENGTH_SHORT).show();
					// Returning here skips finish, so the screen stays open after the toast.
					return;
	            } else {	// some unit(s) have been notified
		            setResult(RESULT_OK);
	            }

	        } else if (id == R.id.cancel) {
	        	// Cancel hands the position back to the caller; any other button id finishes
	        	// without setting a result.
	        	intent = new Intent()
	        		.putExtra("lat", latitude)
	 				.putExtra("lon", longitude);
	        	setResult(Activity.RESULT_CANCELED, intent);

	        }

			finish();
		}
	};

	final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Finishes only on the private exit action and ignores any other broadcast.
            if ("com.lornevex.android.private.ACTION_EXIT_CFF".equals(action)) {
            	finish();
            }
        }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.call_for_fire);
		targetTypeSpinner = (Spinner) findViewById(R.id.target_type);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);

		okButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);

		mapView = (OpenStreetMapView) findViewById(R.id.osmMapView);
		latText = (TextView) findViewById(R.id.lat);
		lonText = (TextView) findViewById(R.id.lon);
		rangeText = (TextView) findViewById(R.id.range);
		bearingText = (TextView) findViewById(R.id.bearing);

	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
			try {
				zoomLevel = extras.getInt("zoom");
				latitude = extras.getDouble("lat");
				longitude = extras.getDouble("lon");
				range = extras.getString("range");
				bearing = extras.getString("bearing");
			} catch (Exception e) { ; }
	    }

		setupTargetSpinner();

	    setupMap();
	    // Runs after the extras are read, so the labels show the passed position, range and
	    // bearing.
	    updateInfoLabels();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onResume.
		unregisterReceiver(exitReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			try {
				setResult(Activity.RESULT_CANCELED,
					new Intent().putExtra("lat", latitude).putExtra("lon", longitude));
				finish();
			} catch (Exception e) { ; }
		}
		// Returning false leaves the key unconsumed, including after Back has finished the
		// activity.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		registerReceiver(exitReceiver, new IntentFilter("com.lornevex.android.private.ACTION_EXIT_CFF"));
	}
}
