/*
 * Shows the reports held in the application's shared SegmentList and prints the full text of the
 * tapped one. onCreate registers a broadcast receiver. When the launching intent has extras, it
 * also reads a hook flag and a track number and calls reloadReports, which copies matching entries
 * into items and hands them to showItems. Taps, deletes and later reloads all rebuild the adapter
 * the same way. selectedIndex is shared: onItemClick sets it, getView reads it to highlight a row,
 * and the delete button passes it to deleteItem.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.ReportStore;

import java.util.ArrayList;

import app.messages.ListEntry;
import app.messages.SegmentList;
import app.messages.TrackFile;
import app.messages.TrackRecord2;
import app.messages.UserProfile;
import app.messages.VesselRecord;

/**
   Lists the stored reports and shows the text of the selected one.
  */
public class ReadReportActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = AppConstants.appTag;
    /**
     * Holds the launching intent's extras; set only when the intent carries any.
     */
    private Bundle extras;

    ListView listView;
    TextView reportBody;
    /**
     * Rows on screen: a filtered subset of the shared list holding the same ListEntry objects,
     * which deleteItem relies on when it finds a row in the shared list by identity.
     */
    ArrayList<ListEntry> items = new ArrayList<ListEntry>();
    ListEntry selectedItem;
    /**
     * Index into items of the tapped row; -1 means nothing is selected.
     */
    int selectedIndex = -1;

    /**
     * When hooked is true and track is non-null, reloadReports keeps only reports whose project
     * name matches the track's route name.
     */
    boolean hooked = false;
    TrackFile track = null;

    /**
     * Builds the UXO/IED report text from a TrackRecord2 whose fields hold the report's answers.
     * Type, contamination and priority hold positions in string arrays, and the other fields are printed as
     * stored.
     */
    public static String describeUxo(TrackRecord2 tr) {
        StringBuffer sb = new StringBuffer();

        // Each line is a localized label followed by the stored value; a null value prints as
        // "null" through string concatenation.
        sb.append(LifeRingApplication.getInstance().getString(R.string.freq_net_uxo_item) + tr.getFrequency() + "\n");

        String[] ia = LifeRingApplication.getInstance().getResources().getStringArray(R.array.type_array);

        // Type is stored as an index into type_array, so "2" prints ia[2]. A non-numeric or
        // out-of-range value lands in the catch, which prints the raw type text instead, or
        // nothing after the label when the type is null or empty.
        try {
            int iix = Integer.parseInt(tr.getType());
            sb.append(LifeRingApplication.getInstance().getString(R.string.type_uxo_item) + ia[iix] + "\n");
        } catch (Exception e) {
            sb.append(LifeRingApplication.getInstance().getString(R.string.type_uxo_item)
                    + ((tr.getType() != null && tr.getType().length() > 0) ? tr.getType() : "") + "\n");
        }

        sb.append(LifeRingApplication.getInstance().getString(R.string.number_uxo_item) + tr.getNumber() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.size_uxo_item) + tr.getSize() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.shape_uxo_item) + tr.getShape() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.color_uxo_item) + tr.getColor() + " \n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.condition_uxo_item) + tr.getCondition() + "\n");

        String[] ca = LifeRingApplication.getInstance().getResources().getStringArray(R.array.contamination_array);
        // Unlike type, a contamination value that is not a valid index prints only the label,
        // without the raw value. Priority below follows the same rule.
        try {
            int cix = Integer.parseInt(tr.getContamination());
            sb.append(LifeRingApplication.getInstance().getString(R.string.contamination_uxo_item) + ca[cix] + "\n");
        } catch (Exception e) {
            sb.append(LifeRingApplication.getInstance().getString(R.string.contamination_uxo_item) + "\n");
        }
        sb.append(LifeRingApplication.getInstance().getString(R.string.threat_uxo_item) + tr.getThreat() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.mission_impact_uxo_item) + tr.getImpact() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.measures_uxo_item) + tr.getMeasures() + "\n");

        String[] pa = LifeRingApplication.getInstance().getResources().getStringArray(R.array.priority_array);
        try {
            int pix = Integer.parseInt(tr.getPriority());
            sb.append(LifeRingApplication.getInstance().getString(R.string.priority_uxo_item) + pa[pix] + "\n");
        } catch (Exception e) {
            sb.append(LifeRingApplication.getInstance().getString(R.string.priority_uxo_item) + "\n");
        }

        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }


    /**
     * Builds the Medevac report text from a VesselRecord. Equipment, pickup, marking, nationality and nbc hold
     * positions in the equipment, pickup, marking, status and nbc arrays, and the other fields are
     * printed as stored.
     */
    public static String describeMedevac(VesselRecord vr) {
        // Same label-plus-value layout as describeUxo. Equipment, pickup, marking, nationality and
        // nbc are looked up by index, and a value that fails to parse or is out of range prints
        // only its label.
        StringBuffer sb = new StringBuffer();

        sb.append(LifeRingApplication.getInstance().getString(R.string.freq_net_medevac) + vr.getFrequency() + "\n");
        // Prints the label alone, with no value appended; the same label appears again before the
        // litter and ambulatory counts.
        sb.append(LifeRingApplication.getInstance().getString(R.string.num_patients_medevac_item) + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.urgent_medevac_item) + vr.getUrgent() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.surgical_medevac_item) + vr.getSurgical() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.priority_medevac_item) + vr.getPriority() + " \n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.routine_medevac_item) + vr.getRoutine() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.convenience_medevac_item) + vr.getConvenience() + "\n");

        String[] ea = LifeRingApplication.getInstance().getResources().getStringArray(R.array.equipment_array);
        try {
            int eix = Integer.parseInt(vr.getEquipment());
            sb.append(LifeRingApplication.getInstance().getString(R.string.equipment_medevac_item) + ea[eix] + "\n");
        } catch (Exception e) {
            sb.append(LifeRingApplication.getInstance().getString(R.string.equipment_medevac_item) + "\n");
        }

        sb.append(LifeRingApplication.getInstance().getString(R.string.num_patients_medevac_item) + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.num_litter) + vr.getLitter() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.num_ambulatory) + vr.getAmbulatory() + "\n");

        String[] pua = LifeRingApplication.getInstance().getResources().getStringArray(R.array.pickup_array);
        try {
            int puix = Integer.parseInt(vr.getPickup());
            sb.append(LifeRingApplication.getInstance().getString(R.string.sec_medevac_item) + pua[puix] + "\n");
        } catch (Exception e) {
            sb.append(LifeRingApplication.getInstance().getString(R.string.sec_medevac_item) + "\n");
        }

        String[] ma = LifeRingApplication.getInstance().getResources().getStringArray(R.array.marking_array);
        try {
            int mix = Integer.parseInt(vr.getMarking());
            sb.append(LifeRingApplication.getInstance().getString(R.string.marking_medevac_item) + ma[mix] + " \n");
        } catch (Exception e) {
            sb.append(LifeRingApplication.getInstance().getString(R.string.marking_medevac_item) + " \n");
        }

        String[] sa = LifeRingApplication.getInstance().getResources().getStringArray(R.array.status_array);
        try {
            // Nationality is looked up in status_array, not in an array named after it.
            int six = Integer.parseInt(vr.getNationality());
            sb.append(LifeRingApplication.getInstance().getString(R.string.nationality_medevac_item) + sa[six] + "\n");
        } catch (Exception e) {
            sb.append(LifeRingApplication.getInstance().getString(R.string.nationality_medevac_item) + "\n");
        }

        String[] na = LifeRingApplication.getInstance().getResources().getStringArray(R.array.nbc_array);
        try {
            int nix = Integer.parseInt(vr.getNbc());
            sb.append(LifeRingApplication.getInstance().getString(R.string.nbc_medevac_item) + na[nix] + "\n");
        } catch (Exception e) {
            sb.append(LifeRingApplication.getInstance().getString(R.string.nbc_medevac_item) + "\n");
        }

        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }


    /**
     * Builds the Spot report text from a UserProfile: five label lines whose values are printed as
     * stored, with no array lookups.
     */
    public static String describeSpot(UserProfile up) {
        StringBuffer sb = new StringBuffer();

        sb.append(LifeRingApplication.getInstance().getString(R.string.freq_net_spot_item) + up.getFrequency() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.personnel_spot_item) + up.getPersonnel() + " \n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.equipment_spot_item) + up.getEquipment() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.observation_spot_item) + up.getObservation() + "\n");
        sb.append(LifeRingApplication.getInstance().getString(R.string.action_spot_item) + up.getActions() + "\n");

        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return null;
        }
    }


    /**
     * Handles the three buttons by view id. Delete needs a selected row. Delete-all asks for
     * confirmation, then clears everything and closes the screen. Cancel returns RESULT_CANCELED
     * with an empty intent.
     */
    final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.delete) {
                // selectedIndex is -1 after each reload, delete or clear, so a row must be tapped
                // again before another delete.
                if (selectedIndex >= 0) {
                    deleteItem(selectedIndex);
                } else {
                    LifeRingApplication.getInstance().showMessage("Please select an item to delete",
                            Toast.LENGTH_LONG, 'N',
                            "MailBoxActivity::onClickListener", true);
                }
            } else if (v.getId() == R.id.delete_all) {
                // The confirmation is offered only when at least one report is listed; with an
                // empty list a message is shown instead.
                if (items != null && items.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReadReportActivity.this);
                    builder.setCancelable(false);
                    builder.setMessage("Delete All?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // clearAll empties the database, the shared list and the screen;
                            // finish then closes this screen without setting a result.
                            clearAll();
                            finish();
                        }
                    });
                    // "No" does nothing. Since the builder is not cancelable, the dialog closes
                    // only through one of its two buttons.
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    DialogStyler.createPrimaryDialog(builder, ReadReportActivity.this);
                } else {
                    LifeRingApplication.getInstance().showMessage("No messages to delete",
                            Toast.LENGTH_LONG, 'N',
                            "MailBoxActivity::onClickListener", true);
                }
            } else if (v.getId() == R.id.cancel) {
                Intent passbackIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, passbackIntent);
                finish();
            }
        }
    };


    /**
     * Rebuilds items from the shared list and redraws. The selection and report text are cleared
     * first because the old index would point at a different row once items is refilled.
     */
    private void reloadReports() {
        items.clear();
        selectedIndex = -1;
        selectedItem = null;
        reportBody.setText("");
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        SegmentList msgs = LifeRingApplication.getInstance().getStatusMessages();
        if (msgs != null) {
            int n = msgs.size();
            for (int i = 0; i < n; i++) {
                ListEntry msg = msgs.getSegment(i);
                // In hooked mode the payload's project field depends on kind: track name for 0,
                // country for 1, kind for 2. Both sides are trimmed, so a project of " North "
                // matches route "North". An unknown kind leaves project empty, and entries with a
                // null payload are skipped.
                if (hooked && track != null && msg != null) {
                    Object obj = msg.getPayload();
                    if (obj != null) {
                        String project = "";
                        switch (msg.kind) {
                            case 0:
                                VesselRecord vr = (VesselRecord) obj;
                                project = vr.getTrackName();
                                break;
                            case 1:
                                UserProfile up = (UserProfile) obj;
                                project = up.getCountry();
                                break;
                            case 2:
                                TrackRecord2 tr = (TrackRecord2) obj;
                                project = tr.getKind();
                                break;
                        }
                        if (track.getRoute().getRouteName().trim().equals(project.trim())) {
                            items.add(msg);
                        }
                    }
                } else if (msg != null) {
                    items.add(msg);
                }
            }
            // Only reached when the shared list exists; with a null list, items stays empty and no
            // adapter is set here.
            showItems(items);
        }
    }

    /**
     * Picks the text builder by kind: 0 gives the Medevac text, 1 the Spot text and 2 the UXO/IED
     * text. Returns null for a null record, a null payload or any other kind.
     */
    public String describeReport(ListEntry record) {
        if (record != null) {
            if (record.kind == 1) {
                UserProfile up = (UserProfile) record.getPayload();
                if (up != null) {
                    return describeSpot(up);
                }
            } else if (record.kind == 2) {
                TrackRecord2 tr = (TrackRecord2) record.getPayload();
                if (tr != null) {
                    return describeUxo(tr);
                }
            } else if (record.kind == 0) {
                VesselRecord vr = (VesselRecord) record.getPayload();
                if (vr != null) {
                    return describeMedevac(vr);
                }
            }
        }
        return null;
    }


    /**
     * Sets a new ArrayAdapter over the given list on every call, so a change to selectedIndex
     * shows only after this runs again. Each row shows the report kind, its time and its project
     * name, all taken from the payload.
     */
    public void showItems(ArrayList<ListEntry> items) {

        final ThemeSettings theme = ThemeSettings.forContext(this);
        ArrayAdapter<ListEntry> adapter = new ArrayAdapter<ListEntry>(this,
                R.layout.mailbox_item, R.id.field1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setBackgroundColor(position == selectedIndex ? theme.selectedBackground
                        : theme.normalBackground);
                TextView kindText = (TextView) view.findViewById(R.id.field1);
                TextView timeText = (TextView) view.findViewById(R.id.field2);
                TextView routeText = (TextView) view.findViewById(R.id.field3);
                ListEntry route = getItem(position);
                String routeName = "";
                StringBuffer sb = new StringBuffer();
                long ts = 0;
                // The time comes from a different field per kind: report time for 0, email for 1,
                // tag for 2, each parsed as a long. These are the same fields deleteItem uses as
                // its delete key. For any other kind, the label stays empty and ts stays 0.
                switch (route.kind) {
                    case 0:
                        sb.append("Medevac");
                        VesselRecord tof = (VesselRecord) route.getPayload();
                        routeName = tof.getTrackName();
                        ts = Long.parseLong(tof.getReportTime());
                        break;
                    case 1:
                        sb.append("Spot");
                        UserProfile up = (UserProfile) route.getPayload();
                        routeName = up.getCountry();
                        String vc = up.getEmail();
                        ts = Long.parseLong(vc);
                        break;
                    case 2:
                        sb.append("UXO/IED");
                        TrackRecord2 tr = (TrackRecord2) route.getPayload();
                        routeName = tr.getKind();
                        vc = tr.getTag();
                        ts = Long.parseLong(vc);
                        break;
                }

                kindText.setText(sb.toString());
                timeText.setText(LifeRingApplication.getInstance().formatTime(ts));
                routeText.setText(routeName);

                // Both branches set colour and typeface because ArrayAdapter may hand back a
                // recycled view still styled for another row.
                if (position == selectedIndex) {
                    final TextView participantFields[] = new TextView[] {
                            kindText, timeText, routeText
                    };
                    for (TextView tf : participantFields) {
                        tf.setTextColor(theme.selectedTextColor);
                        tf.setTypeface(theme.boldTypeface(ReadReportActivity.this));
                    }
                } else {
                    final TextView participantFields[] = new TextView[] {
                            kindText, timeText, routeText
                    };
                    for (TextView tf : participantFields) {
                        tf.setTextColor(theme.textColor);
                        tf.setTypeface(theme.regularTypeface(ReadReportActivity.this));
                    }
                }
                return view;
            }
        };

        // Keeps the scroll offset. If the first visible row's top is at -12 px, that row
        // is placed at -12 px again after the adapter swap.
        View v = listView.getChildAt(0);
        int pos = (v == null) ? 0 : v.getTop();
        int first = listView.getFirstVisiblePosition();
        listView.setAdapter(adapter);
        listView.setSelectionFromTop(first, pos);
    }

    /**
     * Deletes the report at index in items (the rows shown) from the database, the shared list and
     * this screen. Callers must pass index >= 0; only the upper bound is checked here.
     */
    public void deleteItem(int index) {
        SegmentList wbr = LifeRingApplication.getInstance().getStatusMessages();
        String pj = "";
        String lbl = "";
        // The index is checked against items, the shown rows, not against the shared list.
        if (wbr != null && index < items.size()) {
            ListEntry row = items.get(index);
            if (row != null && row.getPayload() != null) {
                ReportStore wbdb = LifeRingApplication.getInstance().getReportStore();
                // Without an application-wide store, a new ReportStore is made for this delete; it
                // is opened below and closed in the finally block.
                if (wbdb == null) {
                    wbdb = new ReportStore(LifeRingApplication.getInstance());
                }
                if (wbdb != null) {
                    try {
                        wbdb.open();
                        // Kind selects the delete key: pj is the project name and lbl is the time
                        // field shown in the list. Any other kind leaves lbl empty, so nothing is
                        // deleted.
                        switch (row.kind) {
                            case 0:
                                VesselRecord vr = (VesselRecord) row.getPayload();
                                pj = vr.getTrackName();
                                lbl = vr.getReportTime();
                                break;
                            case 1:
                                UserProfile up = (UserProfile) row.getPayload();
                                pj = up.getCountry();
                                lbl = up.getEmail();
                                break;
                            case 2:
                                TrackRecord2 tr = (TrackRecord2) row.getPayload();
                                pj = tr.getKind();
                                lbl = tr.getTag();
                                break;
                        }

                        // With an empty key, no row leaves the database, the shared list or the
                        // screen.
                        if (lbl.length() > 0) {
                            wbdb.deleteReport(lbl, pj);
                            // The row is removed from the shared list where it stands there.
                            int at = 0;
                            while (at < wbr.size() && wbr.getSegment(at) != row) at++;
                            wbr.removeSegment(at);
                            // Drops the shown row; the report text is cleared because it may be
                            // showing the deleted report.
                            items.remove(index);
                            reportBody.setText("");
                            showItems(items);
                            selectedIndex = -1;
                        }
                    } finally {
                        // The store is closed even when a cast or the delete throws.
                        wbdb.close();
                    }
                }
            }
        }
    }


    /**
     * Matches only the report-received action, the one action reportReceiver handles.
     */
    public IntentFilter buildReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        String bcastHeader = "com.lornevex.android.private.ACTION_REPORT_RECEIVED";
        filter.addAction(bcastHeader);

        return filter;
    }

    final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            // A new report reloads the list and clears the selection.
            if (action != null && "com.lornevex.android.private.ACTION_REPORT_RECEIVED".equals(action)) {
                reloadReports();
                // Once the list has been reloaded, the pending-report flag in LifeRingMain is
                // cleared.
                LifeRingMain.setReportPending(false);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.read_report);
        // Registered here and unregistered in onDestroy, so a report arriving while this activity
        // exists reloads the list.
        registerReceiver(reportReceiver, buildReceiverFilter());

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(buttonListener);

        deleteAllButton = (Button)findViewById(R.id.delete_all);
        deleteAllButton.setOnClickListener(buttonListener);

        deleteButton = (Button)findViewById(R.id.delete);
        deleteButton.setOnClickListener(buttonListener);

        reportBody = (TextView)findViewById(R.id.reportBody);

        // Without extras the list is not loaded here; it stays empty until a report-received
        // broadcast calls reloadReports.
        Bundle eb = getIntent().getExtras();
        if (eb != null) {
            extras = eb;

            try {
                // Missing keys read as false and 0, so a hooked intent without trackNum uses track
                // 0.
                hooked = extras.getBoolean("hooked");
                int trackNum = extras.getInt("trackNum");
                if (hooked && trackNum >= 0) {
                    track = LifeRingApplication.getInstance().getTrackStore().getTrack(trackNum);
                }
                reloadReports();

            } catch (NumberFormatException nfe) {
                Log.d(TAG, String.format("%s - %s", "WhiteBoardLoadActivity",
                        "OnCreate for White Board Load - nfe wbNames"));
            }
        }

        // The theme is applied after all views are found and the list is loaded.
        ThemeApplier.applyTheme(this);
    }

    /**
     * Empty and without a call to super, so the framework stores no view state for this activity
     * here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(reportReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes items directly, since the adapter is built over that list.
        selectedIndex = position;
        selectedItem = items.get(selectedIndex);

        String report = describeReport(selectedItem);
        // A null or empty text leaves the previous report text on screen.
        if (report != null && report.length() > 0) {
            reportBody.setText(report);
        }

        // Rebuilding the adapter repaints the highlight for the new selectedIndex.
        showItems(items);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears every stored report, not only those shown under a hooked track filter: first the
     * database, then the shared list, then the screen. Nothing happens when the shared list is
     * null.
     */
    public void clearAll() {
        SegmentList wbr = LifeRingApplication.getInstance().getStatusMessages();
        if (wbr != null) {
            ReportStore wbdb = LifeRingApplication.getInstance().getReportStore();
            if (wbdb == null) {
                wbdb = new ReportStore(LifeRingApplication.getInstance());
            }
            wbdb.open();
            wbdb.clearReports();
            wbdb.close();
            wbr.clear();
            items.clear();
            reportBody.setText("");
            showItems(items);
            selectedIndex = -1;
        }
    }


    /**
     * Set in onCreate, which attaches buttonListener to each.
     */
    private Button deleteAllButton;
    private Button deleteButton;
    private Button cancelButton;


}
