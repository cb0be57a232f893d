/*
 * Edits two numeric settings of a stored track, its point count and time frame, chosen by a
 * "trackNumber" intent extra. onCreate inflates the layout, then loadTrack binds the views and
 * fills both boxes from the TrackFile fetched from application preferences, then setupEnterKeys,
 * which must follow loadTrack because it reads the fields loadTrack assigns. OK parses both boxes
 * and writes non-negative values back to the track before finishing; a parse failure shows a
 * toast, resets both boxes to 0 and keeps the screen open.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;

import app.messages.AppPreferences;
import app.messages.TrackFile;

public class TrackHistoryActivity extends BaseActivity {

	private Button okButton;
	private Button cancelButton;
	EditText maxPointsInput;
	EditText timeFrameInput;
	
	TrackFile history;

	/**
	 * Disable 'enter' key
	 */
	private void setupEnterKeys() {
		EditText[] txts = new EditText[] { maxPointsInput, timeFrameInput };

		for (EditText txt : txts) {

			txt.setOnKeyListener(new View.OnKeyListener() {

				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Consuming Enter keeps each numeric box to one line; other keys pass through.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						return true;
					}

					return false;
				}
			});

		}
	}

	final View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {

			try {
				int maxPoints = 0;
				int timeframe = 0;
				if (v.getId() == R.id.ok) {
					maxPoints = Integer.parseInt(maxPointsInput.getText().toString());
					timeframe = Integer.parseInt(timeFrameInput.getText().toString());
					 
					// A negative entry such as "-5" parses but is not written, leaving the stored
					// value unchanged.
					if (maxPoints >= 0) {
						history.setPointCount(maxPoints);
					}

					if (timeframe >= 0) {
						history.setTimeFrame(timeframe);
					}
				} else if (v.getId() == R.id.cancel) {
					TrackHistoryActivity.this.finish();
				}
				// Reached after saving on OK and for any other clicked view.
				TrackHistoryActivity.this.finish();

			} catch (Exception e) {

				// Display error message
				Toast.makeText(TrackHistoryActivity.this,
						"Please retry", Toast.LENGTH_SHORT).show();
				timeFrameInput.setText("" + 0);
				maxPointsInput.setText("" + 0);
			}

		}
	};

	public void loadTrack() {
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		maxPointsInput = (EditText) findViewById(R.id.max_points);
		  timeFrameInput = (EditText) findViewById(R.id.time_frame);

		// get application arguments
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			try {
				// getInt returns 0 when the key is absent, so extras without a track number load
				// track 0.
				int trackNumber = extras.getInt("trackNumber");					
				if (trackNumber >= 0) {
					AppPreferences preferences = LifeRingApplication.getInstance().getPreferences();
					history = preferences.getTrack(trackNumber);					
					if (history != null) {
						
						int curRetries = history.getPointCount();						
						// Zero or negative stored values are shown as "0".
						if(curRetries > 0 ) {
							maxPointsInput.setText(curRetries + "");	
						} else {
							maxPointsInput.setText("0");
						}
						
							int curErrors = history.getTimeFrame();
							if(curErrors > 0 ) {
								timeFrameInput.setText(curErrors + "");	
							} else {
								timeFrameInput.setText("0");
							}
						 
						
					}
				}
			} catch (NumberFormatException ex) {
				// Resets both boxes to 0 if loading throws a NumberFormatException.
				maxPointsInput.setText("0");
				 timeFrameInput.setText("" + 0);
			}   
		}

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_history);
		loadTrack();
		setupEnterKeys();
	}
}
