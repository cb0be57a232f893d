/*
 * Collects a report from a form of text fields and four spinners and, on OK, either packages it as
 * a semicolon-separated DBRecord or stores it as a track message. onCreate binds the views,
 * attaches the click and Enter-key handlers, and reads the "db", "lat" and "lon" extras that pick
 * the mode. In database mode the record goes to DBLocal when the configured mode is 1, and back to
 * the caller as the "report" result extra otherwise. Otherwise a track is added through the track
 * manager, and a TrackRecord2 built from the field texts is saved in the ReportStore, appended to
 * the status messages and acknowledged through the message processor.
 */
package com.lornevex.android.apps.lifering;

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

import app.messages.DBRecord;
import app.messages.ListEntry;
import app.messages.SegmentList;
import app.messages.SessionManager;
import app.messages.TrackFile;
import app.messages.TrackRecord2;

public class UxoActivity extends BaseActivity {
	
	static {
		String logTag = AppConstants.appTag;
	}

	/**
	 * Set from the "db" extra in onCreate; it chooses between the DBRecord path and the
	 * track-message path in the OK handler.
	 */
	boolean fromDatabase = false;
    /**
     * Filled only in the track-message path: the active track's route name, or empty when there is
     * no active track.
     */
    String sourceName;
    /**
     * Filled only in the track-message path, from the application's current time converted to
     * text.
     */
    String sourceId;
    private EditText frequencyEdit;
	private EditText numberEdit;
	private EditText sizeEdit;
	private EditText shapeEdit;
	private EditText colorEdit;
	private EditText threatenedEdit;
	private EditText impactEdit;
	private EditText measuresEdit;
	/**
	 * Coordinates from the "lat" and "lon" extras, defaulting to 0; only the database path copies
	 * them into the record.
	 */
	double latitude;
	double longitude;
    private Button okButton;
    private Button cancelButton;
    
    Spinner typeSpinner; 
    Spinner conditionSpinner; 
    Spinner contaminationSpinner; 
    Spinner priorSpinner;
    
	/** Makes all text fields consume the Enter key. */
	private void addKeyListeners() {
	    // Each field must already be bound by findViewById, so onCreate calls this only after the
	    // lookups; a null entry here would throw when its listener is set.
	    for (EditText item : new EditText[]{frequencyEdit,numberEdit,sizeEdit,shapeEdit,
	    							  colorEdit,
	    							  threatenedEdit,
	    							  impactEdit,
	    							  measuresEdit
	    							 }){
	    	item.setOnKeyListener(new View.OnKeyListener() {
	    		@Override
			    public boolean onKey (View view, int keyCode, KeyEvent event) {
                    // Returning true consumes every Enter event, both down and up, so the field's
                    // own Enter handling never runs; all other keys return false and get default
                    // handling.
                    return keyCode == KeyEvent.KEYCODE_ENTER;
				}
	    	});
	    }
	}
    
    /** Builds the semicolon-separated report text from the form fields. */
    protected String buildReportData() {
        // Fields are joined in a fixed order after the two leading values 2 and 14, with a
        // semicolon after every field but the last. Type, contamination and priority contribute
        // their selected positions while condition contributes its item text, so frequency "5",
        // type position 1, empty text fields, condition "Intact", contamination 0 and priority 2
        // give "2;14;5;1;;;;;Intact;0;;;;2".
        StringBuffer sb = new StringBuffer();
        sb.append("2" + ";");
        sb.append("14" + ";");
        
    	sb.append(frequencyEdit.getText().toString() + ";");
    	sb.append(typeSpinner.getSelectedItemPosition() + ";");
    	sb.append(numberEdit.getText().toString() + ";");
    	sb.append(sizeEdit.getText().toString() + ";");
    	sb.append(shapeEdit.getText().toString() + ";");
    	sb.append(colorEdit.getText().toString() + ";");
    	sb.append(conditionSpinner.getSelectedItem().toString() + ";");
    	sb.append(contaminationSpinner.getSelectedItemPosition() + ";");
    	sb.append(threatenedEdit.getText().toString() + ";");
    	sb.append(impactEdit.getText().toString() + ";");
    	sb.append(measuresEdit.getText().toString() + ";");
    	sb.append(priorSpinner.getSelectedItemPosition());

        if ((sb.toString() != null) && (sb.toString().length() > 0)) {
        	return sb.toString().trim();
        } else {
        	return "";
        }
    
    }

	/**
	 * OnClick handler for the OK and Cancel button click events.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener() 
	{
		@Override
        public void onClick (View v) {
      	    if (v.getId() == R.id.ok) {
      	
			 	if (fromDatabase) {
			        // The record carries the joined report as both text and label, with subtype 0,
			        // start time 0 and code "2", the same value that opens the joined text.
			        final DBRecord report = new DBRecord(AppConstants.ServiceType.REPORTS);
			        report.setLatitude(latitude);
			        report.setLongitude(longitude);
			        report.setRecordSubType(0);
			        String rdata = "";
			        rdata = buildReportData();

			        report.setText(rdata);
			        report.setLabel(rdata);
			        report.setName(SessionManager.getActiveTrack().getRoute().getName());
			        report.setStartTime(0L);
			        report.setCode("2");

                    // Mode 1 stores the record locally through DBLocal; any other mode hands the
                    // record back to the caller in the "report" extra with RESULT_OK.
                    if (LifeRingApplication.getInstance().getConfig().getMode() == 1) {
                        DBLocal.putRecord(report, true, true);
                    } else {
                    	try {
		                    final Intent resultData = new Intent();
		                    resultData.putExtra("report", report);
	      			        setResult(RESULT_OK, resultData);
                    	} catch (Exception exc) {
                    	}
                    }
				} else {
					sourceId = String.valueOf(LifeRingApplication.getInstance().getCurrentTime());
                    final TrackFile route = SessionManager.getActiveTrack();
         	        int trackRowId = -1;
         	        if (route != null) {
         	            sourceName = route.getRoute().getName();
         	            // A new track is added with the route's average and peak speeds, hostile
         	            // affiliation and ground type; only a non-negative row id flags the
         	            // application as refreshing.
         	            trackRowId = LifeRingApplication.getInstance().getTrackManager().addTrack(route.getAvgSpeed(), route.getPeakSpeed(), 
         	                                            AppConstants.AffiliationType.ID_HOSTILE, 
         	                                            AppConstants.TrackType.TT_GRND, 
         	                                            "");
        	            if (trackRowId >= 0) {
        	        	    LifeRingApplication.getInstance().isRefreshing = true;
        	            }
         	        } else {
         	        	sourceName = "";
         	        }
             	
			        // Values here are the spinners' item texts, unlike buildReportData, which
			        // writes positions for three of the four spinners.
			        final TrackRecord2 uxoRecord = 
			            					new TrackRecord2(frequencyEdit.getText().toString(),
                            					        typeSpinner.getSelectedItem().toString(),
                            					        numberEdit.getText().toString(),
                            					        sizeEdit.getText().toString(),
                                                        shapeEdit.getText().toString(),
                                                        colorEdit.getText().toString(),
                                                        conditionSpinner.getSelectedItem().toString(), 
                                                        contaminationSpinner.getSelectedItem().toString(), 
                                                        threatenedEdit.getText().toString(),
                                                        impactEdit.getText().toString(),
                                                        measuresEdit.getText().toString(),
                                                        priorSpinner.getSelectedItem().toString(), 
                                                        sourceName,
                                                        sourceId,
                                                        route.getTrackId());
			        
                    ReportStore store = LifeRingApplication.getInstance().getReportStore();
                    if (store == null) {
    	                store = new ReportStore(LifeRingApplication.getInstance());
                    }
                    // The store is opened only for this save and closed right after it; on
                    // SQLException it is closed in the handler instead, a toast is shown, and the
                    // return skips finish so the form stays open for another try.
                    try {
                        store.open();
                        final ListEntry entry = new ListEntry(uxoRecord);
                        store.saveMessage(entry);
                        store.close();

                        // After a successful save the same entry is appended to the status message
                        // list when one exists, the new track is looked up by its row id and
                        // updated if found, and an acknowledgement is sent for the entry with the
                        // active track's id.
                        SegmentList listData = LifeRingApplication.getInstance().getStatusMessages();
                        if (listData != null) {
                            listData.addSegment(entry);
                        }
                        
                        TrackFile ttf = LifeRingApplication.getInstance().getTrackManager().getTrack(trackRowId);
                        if (ttf != null) {
                            LifeRingApplication.getInstance().getTrackManager().updateTrack(ttf, true);
                        }
                        
                        LifeRingApplication.getInstance().getMessageProcessor().sendSegmentAck(entry, route.getTrackId());
                    }
                    catch (SQLException aException) {
                        final String problem = aException.getMessage();

                        store.close();
                        Toast.makeText(UxoActivity.this, "Report could not be saved", Toast.LENGTH_LONG).show();
                        return;
                    }
				}
      	    }
          	else if (v.getId() == R.id.cancel) {
			 	final Intent resultData = new Intent();
    			setResult(RESULT_CANCELED, resultData);
          	}
          	else {
          		return;
          	}
			// Reached for OK in both modes unless saving fails, and for cancel. Paths that set no result return the
			// default RESULT_CANCELED.
			finish();
		}		
	};
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.uxo);
        
        okButton = findViewById(R.id.ok);
        cancelButton = findViewById(R.id.cancel);

        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Spinners are bound and given adapters here because both buildReportData and the OK
        // handler read their selections.
        initSpinners();

        frequencyEdit = (EditText)findViewById(R.id.frequency);
        numberEdit = (EditText)findViewById(R.id.number);
        sizeEdit = (EditText)findViewById(R.id.size);
        shapeEdit = (EditText)findViewById(R.id.shape);
        colorEdit = (EditText)findViewById(R.id.color);
        threatenedEdit = (EditText)findViewById(R.id.threatened);
        
        impactEdit = (EditText)findViewById(R.id.impact);
        measuresEdit = (EditText)findViewById(R.id.measures);
    
        // Handle the Enter button.
    
        addKeyListeners();
    		
        // Without extras the activity stays in the track-message mode with coordinates 0; an
        // exception while reading them is ignored, keeping whatever values were read before it.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
			try {
				fromDatabase = extras.getBoolean("db", false);
				latitude = extras.getDouble("lat", 0);
				longitude = extras.getDouble("lon", 0);
				
				if (fromDatabase) {
			        okButton.setText(R.string.ok);
				}
			} catch (Exception exc) {
			}
        }
        ThemeApplier.applyTheme(this);
    }
    
    public void initSpinners() {
    
        typeSpinner = (Spinner) findViewById(R.id.type);
        conditionSpinner = (Spinner) findViewById(R.id.condition);
        contaminationSpinner = (Spinner) findViewById(R.id.contamination);
        priorSpinner = (Spinner) findViewById(R.id.prior);

    
        // Each spinner's entries come from a string-array resource, so the positions that
        // buildReportData writes index into those arrays in resource order.
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(
                this, R.array.type_array, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> conditionAdapter = ArrayAdapter.createFromResource(
                this, R.array.condition_array, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> contaminationAdapter = ArrayAdapter.createFromResource(
                this, R.array.contamination_array, android.R.layout.simple_spinner_item);
        ArrayAdapter<CharSequence> priorityAdapter = ArrayAdapter.createFromResource(
                this, R.array.priority_array, android.R.layout.simple_spinner_item);
        
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contaminationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        typeSpinner.setAdapter(typeAdapter);
        conditionSpinner.setAdapter(conditionAdapter);
        contaminationSpinner.setAdapter(contaminationAdapter);
        priorSpinner.setAdapter(priorityAdapter);

    }
}
