/*
 * Collects evacuation request fields in eight text boxes and five spinners, and saves them when OK
 * is pressed. In db mode, set by the "db" extra, toFieldString's serialised fields become a
 * DBRecord at the latitude and longitude from the extras. That record is stored locally when the
 * config mode is 1 and otherwise returned to the launching activity as the "report" result.
 * Without db mode, OK registers a session from the current track, builds a VesselRecord, saves it
 * through the ReportStore, adds it to the status list and sends it through the message processor.
 * Both paths read the views that onCreate binds.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.ReportStore;

import app.messages.AppPreferences;
import app.messages.DBRecord;
import app.messages.ListEntry;
import app.messages.SegmentList;
import app.messages.TrackFile;
import app.messages.VesselRecord;

public class MedevacActivity extends BaseActivity {
	static {
		String tag = AppConstants.appTag;
	}
	private Button okButton;
	private Button cancelButton;
	Spinner equipmentSpinner;
	Spinner pickupSpinner;
	Spinner methodSpinner;
	Spinner statusSpinner;
	Spinner nbcSpinner;
	String routeName;
	String userId;
	private EditText frequencyText;
	private EditText urgentText;
	private EditText surgicalText;
	private EditText priorityText;
	private EditText routineText;
	private EditText convenienceText;
	private EditText litterText;
	private EditText ambulText;
	/**
	 * Set from the "db" extra in onCreate; it picks the branch OK takes and relabels the OK
	 * button.
	 */
	boolean dbMode = false;
	/**
	 * Latitude and longitude come from the "lat" and "lon" extras and are read only in db mode.
	 */
	double latitude;
	double longitude;

	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			// Every path that does not return early ends at finish() below, so Cancel simply
			// closes, and any id other than OK or Cancel is ignored.
			if (id == R.id.ok) {
				if (dbMode) {
					DBRecord rec = new DBRecord(AppConstants.ServiceType.REPORTS);
					rec.setLatitude(latitude);
					rec.setLongitude(longitude);
					rec.setRecordSubType(0);
					rec.setText(toFieldString());
					rec.setLabel(toFieldString());
					rec.setName(AppPreferences.getCurrentTrack().getRoute().getValue());
					rec.setStartTime(0L);
					rec.setCode("0");

					// Mode 1 writes the record straight to the local database; any other mode puts
					// it in the result intent for the launching activity.
					if (LifeRingApplication.getInstance().getConfig().getMode() == 1) {
						DBLocal.putRecord(rec, true, true);
					} else {
						// An exception while building the result is swallowed, and the activity
						// still finishes.
						try {
							Intent intent = new Intent();
							intent.putExtra("report", rec);
							setResult(Activity.RESULT_OK, intent);
						} catch (Exception ex) {
						}
					}
				} else {
					// -1 marks that no session was added; it is still passed to getSession further
					// down.
					int sessionId = -1;
					// The report's user id is the value of getCurrentTime written as a decimal
					// string.
					userId = String.valueOf(LifeRingApplication.getInstance().getCurrentTime());

					TrackFile session = AppPreferences.getCurrentTrack();
					if (session != null) {
						routeName = session.getRoute().getValue();
						// The new session is registered as a friendly ground track carrying the
						// current track's average and peak speed. A non-negative id is taken as
						// success and raises the sessionsChanged flag.
						sessionId = LifeRingApplication.getInstance().getSessionManager().addSession(session.getAvgSpeed(),
								session.getPeakSpeed(), AppConstants.AffiliationType.ID_FRIEND, AppConstants.TrackType.TT_GRND, "");
						if (sessionId >= 0) {
							LifeRingApplication.getInstance().sessionsChanged = true;
						}
					} else {
						routeName = "";
					}

					// The record takes each spinner's display text, whereas toFieldString records
					// spinner positions.
					VesselRecord rec = new VesselRecord(frequencyText.getText().toString(), urgentText.getText().toString(), surgicalText.getText().toString(), priorityText.getText().toString(), routineText.getText().toString(),
							convenienceText.getText().toString(), equipmentSpinner.getSelectedItem().toString(), litterText.getText().toString(), ambulText.getText().toString(), pickupSpinner.getSelectedItem().toString(), methodSpinner.getSelectedItem().toString(),
							statusSpinner.getSelectedItem().toString(), nbcSpinner.getSelectedItem().toString(), routeName, userId, session.getTrackId());

					// If the application has no store, a new one is built on the application
					// context for this save only.
					ReportStore store = LifeRingApplication.getInstance().getReportStore();
					if (store == null) {
						store = new ReportStore(LifeRingApplication.getInstance());
					}

					try {
						// Order: save to the store, add to the in-memory status list, update the
						// session, then send. An SQLException skips the remaining steps; the user
						// is told and the form stays open.
						store.open();
						ListEntry le = new ListEntry(rec);
						store.saveMessage(le);
						store.close();

						SegmentList msgList = LifeRingApplication.getInstance().getStatusMessages();
						if (msgList != null) {
							msgList.addSegment(le);
						}
						TrackFile sess = LifeRingApplication.getInstance().getSessionManager().getSession(sessionId);
						if (sess != null) {
							LifeRingApplication.getInstance().getSessionManager().updateSession(sess, true);
						}

						LifeRingApplication.getInstance().getMessageProcessor().sendSegmentAck(le, session.getTrackId());

					} catch (SQLException ex) {
						ex.getMessage();
						// Closing again covers an exception thrown after open() succeeded.
						store.close();
						Toast.makeText(MedevacActivity.this, "Report could not be saved", Toast.LENGTH_LONG).show();
						// Returning here skips finish(), so the form stays filled in for another
						// try.
						return;
					}
				}
			} else if (id != R.id.cancel) {
				return;
			}
			finish();
		}
	};

	private void blockEnterKeys() {
		// Must run after onCreate has bound these eight fields, since each one is given a
		// listener.
		EditText[] et = new EditText[] { frequencyText, urgentText, surgicalText, priorityText, routineText, convenienceText, litterText, ambulText };
		for (EditText t : et) {
			t.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Returning true consumes Enter, so no newline
					// enters the field.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						return true;
					}
					return false;
				}
			});
		}

	}

	/**
	 * Joins a fixed "0" and "15" header, the six count fields, the equipment position, the litter
	 * and ambulatory text, and the pickup, method, status and NBC positions, with semicolons and
	 * no trailing separator. For example, empty text and every spinner at position 0 give
	 * "0;15;;;;;;;0;;;0;0;0;0".
	 */
	protected String toFieldString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("0;");

		strBuf.append("15;");
		strBuf.append(frequencyText.getText().toString() + ";");
		strBuf.append(urgentText.getText().toString() + ";");
		strBuf.append(surgicalText.getText().toString() + ";");
		strBuf.append(priorityText.getText().toString() + ";");
		strBuf.append(routineText.getText().toString() + ";");
		strBuf.append(convenienceText.getText().toString() + ";");
		strBuf.append(equipmentSpinner.getSelectedItemPosition() + ";");
		strBuf.append(litterText.getText().toString() + ";");
		strBuf.append(ambulText.getText().toString() + ";");
		strBuf.append(pickupSpinner.getSelectedItemPosition() + ";");
		strBuf.append(methodSpinner.getSelectedItemPosition() + ";");
		strBuf.append(statusSpinner.getSelectedItemPosition() + ";");
		strBuf.append(nbcSpinner.getSelectedItemPosition());

		// The fixed header makes the length at least 5, so the trimmed string is what gets
		// returned.
		if (strBuf.toString() != null && strBuf.toString().length() > 0) {
			return strBuf.toString().trim();
		}

		return "";
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.medevac);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		// Both buttons share clickListener, which tells them apart by view id.
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		initSpinners();
		frequencyText = (EditText) findViewById(R.id.frequency);
		urgentText = (EditText) findViewById(R.id.urgent);
		surgicalText = (EditText) findViewById(R.id.surgical);
		priorityText = (EditText) findViewById(R.id.priority);
		routineText = (EditText) findViewById(R.id.routine);
		convenienceText = (EditText) findViewById(R.id.convenience);
		litterText = (EditText) findViewById(R.id.litter);
		ambulText = (EditText) findViewById(R.id.ambul);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Missing keys default to false and 0.0; any exception while reading them is ignored,
			// and the defaults stay.
			try {
				dbMode = extras.getBoolean("db", false);
				latitude = extras.getDouble("lat", 0.0);
				longitude = extras.getDouble("lon", 0.0);
				if (dbMode) {
					okButton.setText(R.string.ok);
				}
			} catch (Exception exception) {
			}
		}

		blockEnterKeys();

		ThemeApplier.applyTheme(this);
	}

	public void initSpinners() {
		equipmentSpinner = (Spinner) findViewById(R.id.equipment);
		pickupSpinner = (Spinner) findViewById(R.id.pickup);
		methodSpinner = (Spinner) findViewById(R.id.method);
		statusSpinner = (Spinner) findViewById(R.id.status);
		nbcSpinner = (Spinner) findViewById(R.id.nbc);
		// Each spinner is backed by its own string-array resource, with the method spinner using
		// marking_array; positions in these arrays are what toFieldString records.
		android.widget.ArrayAdapter<CharSequence> equipmentArrayAdapter = ArrayAdapter.createFromResource(this, R.array.equipment_array, android.R.layout.simple_spinner_item);
		android.widget.ArrayAdapter<CharSequence> pickupArrayAdapter = ArrayAdapter.createFromResource(this, R.array.pickup_array, android.R.layout.simple_spinner_item);
		android.widget.ArrayAdapter<CharSequence> methodArrayAdapter = ArrayAdapter.createFromResource(this, R.array.marking_array, android.R.layout.simple_spinner_item);
		android.widget.ArrayAdapter<CharSequence> statusArrayAdapter = ArrayAdapter.createFromResource(this, R.array.status_array, android.R.layout.simple_spinner_item);
		android.widget.ArrayAdapter<CharSequence> nbcArrayAdapter = ArrayAdapter.createFromResource(this, R.array.nbc_array, android.R.layout.simple_spinner_item);
		equipmentArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pickupArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		methodArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nbcArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		equipmentSpinner.setAdapter(equipmentArrayAdapter);
		pickupSpinner.setAdapter(pickupArrayAdapter);
		methodSpinner.setAdapter(methodArrayAdapter);
		statusSpinner.setAdapter(statusArrayAdapter);
		nbcSpinner.setAdapter(nbcArrayAdapter);
	}
}
