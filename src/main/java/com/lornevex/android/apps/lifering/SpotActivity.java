/*
 * A form for a spot report with personnel, equipment, sign/frequency, observation and actions
 * fields. The "db" extra picks one of two save paths in the OK handler. In database mode, a
 * REPORTS DBRecord is built from buildReportData, at the launching intent's "lat"/"lon", and
 * either stored locally or returned as the activity result. Otherwise, a UserProfile is saved
 * through the ReportStore, added to the status list, and acknowledged through the message
 * processor, with the own track re-added as a friendly ground track. Enter is swallowed in every
 * field, so each entry stays on one line.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.lornevex.android.apps.lifering.util.ReportStore;

import app.messages.DBRecord;
import app.messages.ListEntry;
import app.messages.SegmentList;
import app.messages.SessionManager;
import app.messages.TrackFile;
import app.messages.UserProfile;

public class SpotActivity extends BaseActivity
{
    private EditText personnelEdit;
    private EditText equipmentEdit;
    private EditText signFreqEdit;
    private EditText observationEdit;
    private EditText actionsEdit;
    private Button okButton;
    private Button cancelButton;
    double latitude;
    double longitude;
    String userId;
    String sessionId;

    /**
     * Set only from the "db" extra in onCreate, and read when OK is pressed to choose the save
     * path.
     */
    boolean fromDatabase = false;

    static
    {
        String tag = AppConstants.appTag;
    }

    private void suppressEnterKey()
    {
        EditText[] editTexts = {this.personnelEdit,
                this.equipmentEdit,
                this.signFreqEdit,
                this.observationEdit,
                this.actionsEdit};

        for (EditText editText : editTexts)
        {
            editText.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Returning true for Enter, on both key down and key up, consumes it, so no
                    // newline reaches the field; all other keys pass through.
                    return keyCode == KeyEvent.KEYCODE_ENTER;
                }
            });
        }
    }

    /**
     * Joins the fields after the fixed prefixes "1" and "7", separated by semicolons, and trims
     * the result. For example, personnel "3", actions "hold " and the rest empty give
     * "1;7;3;;;;hold".
     */
    protected String buildReportData()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("1;");
        buffer.append("7" + ";");
        buffer.append(this.personnelEdit.getText().toString() + ";");
        buffer.append(this.equipmentEdit.getText().toString() + ";");
        buffer.append(this.signFreqEdit.getText().toString() + ";");
        buffer.append(this.observationEdit.getText().toString() + ";");
        buffer.append(this.actionsEdit.getText().toString());
        if ((buffer.toString() != null) && (buffer.toString().length() > 0))
            return buffer.toString().trim();
        return "";
    }

    final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.ok)
            {
                if (SpotActivity.this.fromDatabase)
                {
                    DBRecord spotRecord = new DBRecord(AppConstants.ServiceType.REPORTS);
                    spotRecord.setLatitude(latitude);
                    spotRecord.setLongitude(longitude);
                    spotRecord.setState(0);
                    // Description and content both get the same report string. The time is left at
                    // 0 and the report type at "1".
                    spotRecord.setDescription(buildReportData());
                    spotRecord.setContent(buildReportData());
                    spotRecord.setUserId(SessionManager.getOwnTrack().getUser().getId());
                    spotRecord.setTime(0L);
                    spotRecord.setReportType("1");
                    // Config mode 1 stores the record locally. Any other mode hands it back to the
                    // caller.
                    if (LifeRingApplication.getInstance().getConfig().getMode() == 1)
                    {
                        DBLocal.putRecord(spotRecord, true, true);
                    }
                    else
                    {
                        try
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("report", spotRecord);
                            setResult(RESULT_OK, resultIntent);
                        }
                        catch (Exception e)
                        {
                            ;
                        }
                    }

                }

                else
                {
                    // Session path: the entry is keyed by the current time and tied to the own track.
                    sessionId = String.valueOf(LifeRingApplication.getInstance().getCurrentTime());

                    // Stays -1 when there is no own track. The later getTrack call then looks up
                    // that position.
                    int userContactPosition = -1;
                    TrackFile ourTrack = SessionManager.getOwnTrack();
                    if (ourTrack != null){
                        userId = ourTrack.getUser().getId();
                        // A non-negative position means the track was added, and this is what
                        // raises the application's refresh flag.
                        userContactPosition = LifeRingApplication.getInstance().getSessionManager().addTrack(ourTrack.getLatitude(), ourTrack.getLongitude(),
                                AppConstants.AffiliationType.ID_FRIEND, AppConstants.TrackType.TT_GRND, "");
                        if(userContactPosition >= 0)
                            LifeRingApplication.getInstance().isRefreshing = true;
                    }else
                        userId = "";

                    UserProfile profile = new UserProfile(personnelEdit.getText().toString(),
                            equipmentEdit.getText().toString(), signFreqEdit.getText().toString(),
                            observationEdit.getText().toString(), actionsEdit.getText().toString(), userId, sessionId,
                            ourTrack.getTrackId());
                    ReportStore reportStore = LifeRingApplication.getInstance().getReportStore();
                    // Falls back to a fresh store when the application holds none. The store is
                    // opened and closed around the single save.
                    if (reportStore == null)
                        reportStore = new ReportStore(LifeRingApplication.getInstance());
                    // On SQLException the store is closed, and the entry is neither added to the
                    // status list nor sent; the user is told and the form stays open.
                    try
                    {
                        reportStore.open();
                        ListEntry listEntry = new ListEntry(profile);
                        reportStore.saveMessage(listEntry);
                        reportStore.close();

                        // These steps run only after the save succeeds. If the status list is
                        // missing, the entry is only skipped there; the track update and the
                        // acknowledgement still go ahead.
                        SegmentList statusMessages = LifeRingApplication.getInstance().getStatusMessages();
                        if (statusMessages != null)
                            statusMessages.addSegment(listEntry);
                        TrackFile userNav = LifeRingApplication.getInstance().getSessionManager().getTrack(userContactPosition);
                        if (userNav != null)
                            LifeRingApplication.getInstance().getSessionManager().updateTrack(userNav, true);

                        LifeRingApplication.getInstance().getMessageProcessor().sendSegmentAck(listEntry, ourTrack.getTrackId());
                    }
                    catch (SQLException sqlException)
                    {
                        String str = sqlException.getMessage();
                        reportStore.close();
                        Toast.makeText(SpotActivity.this, "Report could not be saved", Toast.LENGTH_LONG).show();
                        return;
                    }

                }

            }else if (v.getId() != R.id.cancel)
                return;
            // Both OK paths and Cancel close here. Clicks on any other view, and a failed save,
            // return above.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spot);
        this.okButton = ((Button)findViewById(R.id.ok));
        this.cancelButton = ((Button)findViewById(R.id.cancel));
        this.okButton.setOnClickListener(this.clickListener);
        this.cancelButton.setOnClickListener(this.clickListener);
        this.personnelEdit = ((EditText)findViewById(R.id.personnel));
        this.equipmentEdit = ((EditText)findViewById(R.id.equipment));
        this.signFreqEdit = ((EditText)findViewById(R.id.sign_freq));
        this.observationEdit = ((EditText)findViewById(R.id.observation));
        this.actionsEdit = ((EditText)findViewById(com.mimerio.jumble.R.id.actions));
        suppressEnterKey();
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            try
            {
                // Missing extras keep the defaults: not database mode, position 0,0. In database
                // mode, the OK button's text is set from R.string.ok.
                fromDatabase = extras.getBoolean("db", false);
                latitude = extras.getDouble("lat", 0);
                longitude = extras.getDouble("lon", 0);
                if (fromDatabase){
                    okButton.setText(R.string.ok);
                }

            }
            catch (Exception e)
            {
                ;
            }
        }
        ThemeApplier.applyTheme(this);
    }
}
