/*
 * Shows a list of local database records and lets the user pick one, returning its record number
 * and database name to the caller. onCreate reads the mailbox type and an optional preselected
 * record from the extras, then calls loadRecords, which fills the shared records list and calls
 * showRecordList to rebuild the adapter. Tapping a row sets selectedIndex, and selectRecord shows
 * the record's detail text from describeRecord and redraws the list with that row highlighted.
 * While resumed, a broadcast receiver reloads the list on mailbox updates, and a reload also runs
 * on return from a pause. OK or Cancel sets the activity result and finishes.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import java.io.File;
import java.util.ArrayList;

import app.messages.DBRecord;
import app.messages.TrackRecord2;
import app.messages.UserProfile;
import app.messages.VesselRecord;

public class DBMailBoxActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    static {
        String appTag = AppConstants.appTag;
        LifeRingApplication.getInstance();
    }

    /**
     * Rows shown by the adapter, filled only by loadRecords; selectedIndex indexes into this list.
     */
    ArrayList<DBRecord> records = new ArrayList<DBRecord>();
    DBRecord selectedRecord;
    /**
     * Set to -1 in onCreate, meaning no row is selected, so no row is highlighted until one is
     * tapped or preselected.
     */
    int selectedIndex;
    /**
     * Stays -1 until onCreate reads the "type" extra; loadRecords fills the list only when this
     * equals AppConstants.defaultIndex.
     */
    int mailboxType = -1;
    /**
     * Set in onPause so that onResume knows broadcasts may have been missed and reloads.
     */
    private boolean paused = false;
    ListView listView;
    private Button okButton, cancelButton;
    /**
     * Fed every touch on photoView by the touch listener set in onCreate.
     */
    final GestureDetector gestureDetector = new GestureDetector(new DoubleTapListener());
    ImageView photoView;
    TextView freeTextView;
    File photoFile;

    private class DoubleTapListener
            extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (photoFile != null) {
                Intent intent = new Intent(LifeRingApplication.getInstance(), ImageViewActivity.class);
                intent.putExtra("path", photoFile.getPath());
                startActivity(intent);
            }
            return false;
        }
    }

    /**
     * Requires selectedIndex to be a valid position in records, because get throws for -1 or an
     * index past the end.
     */
    private void selectRecord(boolean isExternal) {
        selectedRecord = records.get(selectedIndex);
        if (selectedRecord != null) {
            records.set(selectedIndex, selectedRecord);
            String freeText = describeRecord(selectedRecord);
            // The detail pane changes only when there is text to show; a null or empty description
            // leaves the previous text and visibility as they were.
            if (freeText != null && freeText.length() > 0 &&
                    photoView != null && freeTextView != null) {
                freeTextView.setText(freeText);
                photoView.setVisibility(View.GONE);
                freeTextView.setVisibility(View.VISIBLE);
            }
            // isExternal is passed as sequenceChanged, so a preselection from onCreate scrolls to
            // the selected row, while a tap keeps the current scroll position.
            showRecordList(records, isExternal);
        }
    }

    final View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent data;
            int result;
            int id = v.getId();
            // OK with no row selected still returns RESULT_OK, but the intent then carries no
            // recNum or type extras.
            if (id == R.id.ok) {
                data = new Intent();
                if (selectedRecord != null) {
                    data.putExtra("recNum", selectedRecord.getRecNum());
                    data.putExtra("type", selectedRecord.getDbName());
                }
                result = RESULT_OK;
            } else if (id == R.id.cancel) {
                data = new Intent();
                result = RESULT_CANCELED;
            } else
                return;
            setResult(result, data);
            finish();
        }
    };

    /**
     * Returns false when any kept record has a recNum equal to rec's linked rec num (both trimmed)
     * and the same service type; an empty or null list always gives true.
     */
    private boolean isUniqueRecord(
            ArrayList<DBRecord> unique, DBRecord rec) {
        if (unique == null || unique.size() == 0)
            return true;
        if (unique != null && unique.size() > 0) {
            // Process each record against the unique list.
            for (DBRecord r : unique)
                if (r != null) {
                    if (r.getRecNum().trim().equals(rec.getLinkedRecNum().trim()) &&
                            r.getServiceType().ordinal() == rec.getServiceType().ordinal()) {
                        return false;
                    }
                }
        }
        return true;
    }

    /**
     * Collects every record in the local store whose linked rec num matches the selected record's
     * recNum with the same service type, one block of text per match; returns null when the store
     * is null or empty, and an empty string when nothing matches.
     */
    private String buildAdditionalInfo(DBRecord selected) {
        ArrayList<DBRecord> records = DBLocal.getAllRecords();
        if (records != null && records.size() != 0) {
            StringBuffer buf = new StringBuffer();
            for (DBRecord r : records) {
                if (r != null &&
                        r.getLinkedRecNum().trim().equals(selected.getRecNum().trim()) &&
                        r.getServiceType().ordinal() == selected.getServiceType().ordinal()) {

                    buf.append("\nAdditional rec " + r.getRecNum() + " User " + r.getUserName());
                    // Only timestamps longer than 8 digits are formatted and appended; shorter
                    // ones are left out.
                    if (String.valueOf(r.getTimestamp()).length() > 8)
                        buf.append(" Time: " + formatTimestamp(String.valueOf(r.getTimestamp())));
                    buf.append("\n");
                    String[] fields = null;
                    try {
                        // A failed split, such as on null data, leaves fields null, and each case
                        // below then appends nothing from the data.
                        fields = r.getData().split(",");
                    } catch (Exception ex) {
                    }
                    // The message type picks which field is shown: type 4 shows position, types
                    // 10, 11 and 13 show the sixth comma field as text, name or status, and type
                    // 12 shows photo attributes.
                    switch (r.getMsgType()) {
                        case 4:
                            buf.append("Lat: " + String.format("%.3f", r.getLatitude()) +
                                    " Lon: " +
                                    String.format("%.3f", r.getLongitude()) +
                                    "\n");
                            break;
                        case 10:
                            if (fields != null && fields.length > 5) {
                                buf.append("Text: " + fields[5].trim() + "\n");
                            }
                            break;
                        case 11:
                            if (fields != null && fields.length > 5) {
                                buf.append("Name: " + fields[5].trim() + "\n");
                            }
                            break;
                        case 12:

                            // Photo name and size.
                            if (fields != null && fields.length > 5) {
                                // The sixth field is split on ';' into name, size and more; it
                                // needs at least three parts, e.g. "img.jpg;2048;x" gives "Photo:
                                // img.jpg Size: 2048".
                                String[] attribs = fields[5].split(";");
                                if (attribs != null && attribs.length > 2) {
                                    buf.append("Photo: " + attribs[0] +
                                            " ");
                                    buf.append("Size: " + attribs[1] + "\n");
                                }
                            }
                            break;
                        case 13:
                            if (fields != null && fields.length > 5) {
                                buf.append("Status: " + fields[5].trim() +
                                        "\n");
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            return buf.toString();
        }
        return null;
    }

    /**
     * Clears the list before reloading, so a mailbox type other than defaultIndex leaves it empty,
     * and in that case showRecordList is not called.
     */
    private void loadRecords() {
        records.clear();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mailboxType == AppConstants.defaultIndex) {
            ArrayList<DBRecord> allrecs = DBLocal.getAllRecords();
            ArrayList<DBRecord> uniqueRecs = new ArrayList<DBRecord>();
            // Only records with a non-empty linked rec num are kept, and each is checked against
            // those already kept, so the first one seen for a given link wins.
            for (DBRecord r : allrecs) {
                if (r != null && r.getLinkedRecNum().length() > 0 &&
                        isUniqueRecord(uniqueRecs, r)) {
                    uniqueRecs.add(r);
                }
            }
            // Add in reverse order.
            for (int i = uniqueRecs.size() - 1; i >= 0; i--) {
                DBRecord r = uniqueRecs.get(i);
                if (r != null) {
                    records.add(r);
                }
            }
            showRecordList(records, false);
        }
    }

    /**
     * Builds the detail text as database, position, user, any note text, a parsed report for
     * REPORTS records, and then the linked records from buildAdditionalInfo; any exception on the
     * way makes it return null.
     */
    public String describeRecord(DBRecord rec) {
        StringBuffer str = new StringBuffer();
        try {
            str.append("Database: " + rec.getDbName() + "\n");
            str.append("Latitude: " +
                    String.format("%.3f", rec.getLatitude()) + "\n");
            str.append("Longitude: " +
                    String.format("%.3f", rec.getLongitude()) + "\n");
            // a note's author is its name; a note (sub type 10 text, 11 name) shows what it says
            str.append("User: " + rec.getSortName() + "\n");
            if (rec.getMsgType() == 10 || rec.getMsgType() == 11)
                str.append((rec.getMsgType() == 10 ? "Text: " : "Name: ") + rec.getData() + "\n");
            // Only REPORTS records reach the report parser; the FIXEDPT test never changes the
            // result, because a REPORTS name cannot also equal FIXEDPT.
            if (rec.getDbName().equals(AppConstants.ServiceType.FIXEDPT.name()) == false
                    && rec.getDbName().equals(AppConstants.ServiceType.REPORTS.name())) {
                if (rec.getData() != null && rec.getData().length() > 0) {
                    String[] fields = rec.getData().split(",");
                    String[] attribs = null;
                    if (fields != null && fields.length > 0) {
                        // The report attributes sit in the last comma field, separated by ';', and
                        // the report type picks which message class parses them.
                        attribs = fields[fields.length - 1].split(";");
                    }
                    if (attribs != null && attribs.length > 0) {
                        if (rec.getReportType() ==
                                AppConstants.ReportType.MEDEVAC.ordinal()) {
                            VesselRecord obj = new VesselRecord();
                            obj.parse(attribs);
                            str.append(ReadReportActivity.describeMedevac(obj) + "\n");
                        } else if (rec.getReportType() ==
                                AppConstants.ReportType.SPOT.ordinal()) {
                            UserProfile obj = new UserProfile();
                            obj.parse(attribs);
                            str.append(ReadReportActivity.describeSpot(obj) + "\n");
                        } else if (rec.getReportType() ==
                                AppConstants.ReportType.UXO.ordinal()) {
                            TrackRecord2 obj = new TrackRecord2();
                            obj.parse(attribs);
                            str.append(ReadReportActivity.describeUxo(obj) + "\n");
                        }
                    }
                }
            }
            // Append the records linked to this record.
            String additionalInfo = buildAdditionalInfo(rec);
            if (additionalInfo != null && additionalInfo.length() > 0) {
                str.append(additionalInfo);
            }

            if (str != null && str.length() > 0)
                return str.toString();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Builds a fresh adapter on every call, so row views always reflect the current records and
     * selectedIndex.
     */
    public void showRecordList(ArrayList<DBRecord> records,
                               boolean sequenceChanged) {
        ArrayAdapter<DBRecord> listAdapter = new ArrayAdapter<DBRecord>(
                this,
                R.layout.db_mailbox_item, R.id.field1,
                records) {

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView topic = (TextView) v.findViewById(R.id.field1);
                TextView user = (TextView) v.findViewById(R.id.field2);

                TextView time = (TextView) v.findViewById(R.id.field3);
                TextView text = (TextView) v.findViewById(R.id.field4);

                DBRecord rec = getItem(position);
                topic.setText(rec.getTopic());
                user.setText(rec.getUserName());
                // Time, text and color are set on every call because convertView may be a recycled
                // row that still holds another record's values.
                String timestamp = String.valueOf(rec.getTimestamp());
                // The log msg time is sometimes null.
                long tstamp = -1;
                try {
                    // A value that does not parse leaves tstamp at -1, and zero or negative values
                    // also give an empty time field.
                    tstamp = Long.parseLong(timestamp);
                } catch (Exception ex) {
                }
                if (timestamp != null && tstamp > 0) {
                    time.setText(formatTimestamp(timestamp));
                } else {
                    time.setText("");
                }

                String msg = rec.getMessage();
                if (msg != null && msg.length() > 0) {
                    text.setText(msg);
                } else if ((msg = rec.getBody()) != null && msg.length() > 0 &&
                        msg.contains(";") == false) {
                    text.setText(msg);
                } else
                    text.setText("");

                // Highlight the selected item.
                if (position == selectedIndex) {
                    for (TextView t : new TextView[]{topic, user, time, text}) {
                        t.setTextColor(Color.YELLOW);
                    }
                } else {
                    for (TextView t : new TextView[]{topic, user, time, text}) {
                        t.setTextColor(0xFFABABAB);
                    }
                }
                return v;
            }
        };
        // The first visible position and its pixel offset are read before setAdapter, which resets
        // scrolling, so the list can be put back where it was.
        int firstVisiblePos = listView.getFirstVisiblePosition();
        int topOffset = 0;
        View firstVisibleView = listView.getChildAt(0);
        if (firstVisibleView != null) {
            topOffset = firstVisibleView.getTop();
        }
        listView.setAdapter(listAdapter);
        if (sequenceChanged) {
            listView.setSelectionFromTop(selectedIndex, topOffset);
        } else {
            listView.setSelectionFromTop(firstVisiblePos, topOffset);
        }
    }

    /**
     * Returns input shorter than 9 characters unchanged, pads 9 characters to 10, and lays 10 out
     * as pairs, e.g. "312143055" becomes "0312143055" and then "03/12-14:30:55"; longer input
     * returns an empty string.
     */
    public String formatTimestamp(String timestamp) {
        StringBuffer formattedTime = new StringBuffer();
        if (timestamp != null && timestamp.length() > 0) {
            try {
                if (timestamp.length() < 9)
                    formattedTime.append(timestamp);
                else {
                    if (timestamp.length() == 9) {
                        // Pad a missing leading zero.
                        timestamp = "0" + timestamp;
                    }
                    if (timestamp.length() == 10) {
                        formattedTime.append(timestamp.substring(0, 2));
                        formattedTime.append("/");
                        formattedTime.append(timestamp.substring(2, 4));
                        formattedTime.append("-");
                        formattedTime.append(timestamp.substring(4, 6));
                        formattedTime.append(":");
                        formattedTime.append(timestamp.substring(6, 8));
                        formattedTime.append(":");
                        formattedTime.append(timestamp.substring(8, 10));
                    }
                }
            } catch (Exception ex) {
                // On any failure the partial output is discarded and the raw timestamp is returned
                // instead.
                formattedTime.delete(0, formattedTime.length());
                formattedTime.append(timestamp);
            }
        }
        return formattedTime.toString();
    }

    /**
     * Registered in onResume and unregistered in onPause, so updates arrive only while the screen
     * is in the foreground.
     */
    final BroadcastReceiver updateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String action = intent.getAction();
                    if (action != null) {
                        if ("com.lornevex.android.private.ACTION_MAILBOX_UPDATED".equals(action)) {
                            loadRecords();
                            // Clears the pending-mail flag once the updated list has been loaded
                            // into this screen.
                            LifeRingMain.setMailPending(false);
                        }
                    }
                }
            };

    public IntentFilter createUpdateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lornevex.android.private.ACTION_MAILBOX_UPDATED");
        return filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.db_mailbox);
        listView = (ListView) findViewById(android.R.id.list);
        // The list must be found before loadRecords runs further down, because showRecordList
        // reads its scroll position.
        listView.setOnItemClickListener(this);
        okButton = (Button) findViewById(R.id.ok);
        cancelButton = (Button) findViewById(R.id.cancel);
        okButton.setOnClickListener(buttonListener);
        cancelButton.setOnClickListener(buttonListener);
        freeTextView = (TextView) findViewById(R.id.freeTextMsg);
        photoView = (ImageView) findViewById(R.id.photo_msg);
        selectedIndex = -1;
        if (photoView != null) {
            photoView.setOnTouchListener(new View.OnTouchListener() {
                // This gets called on ea. touch event received.
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    // Returning true consumes every touch on the photo, so the double-tap detector
                    // sees the complete gesture.
                    return true;
                }
            });
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String recNum, dbType;
            try {
                // getInt gives 0 if "type" is absent, which replaces the initial -1.
                mailboxType = extras.getInt("type");
                loadRecords();
                recNum = extras.getString("recNum", "");
                dbType = extras.getString("dbType");
                if (recNum != null && recNum.length() > 0 &&
                        dbType != null && dbType.length() > 0) {
                    // Preselects the first row whose trimmed recNum matches and whose database
                    // name matches case-insensitively; if none matches, nothing is selected.
                    for (int i = 0; i < records.size(); i++) {
                        DBRecord r = records.get(i);
                        if (r != null && r.getRecNum().trim().equals(recNum.trim()) &&
                                r.getDbName().equalsIgnoreCase(dbType)) {
                            selectedIndex = i;
                            selectRecord(true); // Scroll selection into view.
                            break;
                        }
                    }
                }
            } catch (NumberFormatException ex) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the bitmap before dropping the view lets its memory be reclaimed.
        photoView.setImageBitmap(null);
        photoView = null; // For gc.
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position,
                            long id) {
        selectedIndex = position;
        selectRecord(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be paired with the unregisterReceiver in onPause, since unregistering a receiver
        // that is not registered throws. The receiver is not exported, so only broadcasts from
        // inside this app reach it.
        registerReceiver(updateReceiver, createUpdateFilter(), android.content.Context.RECEIVER_NOT_EXPORTED);
        // updates sent while paused were not received, so the list is read again
        if (paused) {
            paused = false;
            loadRecords();
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(updateReceiver);
        paused = true;
        super.onPause();
    }
}
