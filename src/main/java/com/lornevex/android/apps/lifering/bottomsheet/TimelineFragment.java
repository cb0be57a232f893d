/*
 * Shows a timeline of child records belonging to a DBRecord (notes, location updates, and photo,
 * audio, video and file attachments), sorted by modified time and narrowed by four filter chips.
 * Records come from DBLocal.getAllRecords and are matched either by related REPORTS numbers or by
 * an exact parent number. refresh first prunes the record's attachment lists against local files
 * and the transfer queue, then calls refreshList. refreshList rebinds the adapter only when a
 * signature of filter, sort order and items changes. While the fragment is resumed, refreshTask
 * calls refresh about every two seconds.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;
import app.fields.FieldParser;
import app.messages.DBRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimelineFragment extends Fragment {
    /**
     * Only a DBRecord produces timeline items; any other value gives an empty list and stops the
     * polling task.
     */
    private Object data;

    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    private TextView emptyText;
    /**
     * Holds "filter:newestFirst:signature" from the last bound list, for example
     * "all:true:<signature>", so unchanged polls skip rebinding.
     */
    private String lastState;
    private boolean newestFirst = true;
    private String filter = "all";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 2000 ms and stops on its own once the fragment is detached or data
     * is not a DBRecord. onPause also removes it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!isAdded() || !(data instanceof DBRecord)) {
                return;
            }
            refresh();
            handler.postDelayed(this, 2000);
        }
    };

    public TimelineFragment() { }

    public TimelineFragment(Object data) {
        this.data = data;
    }

    public static TimelineFragment newInstance(Object data) {
        return new TimelineFragment(data);
    }

    /**
     * Turns a seconds timestamp into a 12-hour string in the default time zone with US month
     * names. For example 14:05 on March 3 gives "Mar 3 - 2:05 PM", and 00:07 has HOUR 0, which
     * becomes "12:07 AM". Any exception yields "--".
     */
    private String formatTime(long seconds) {
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            long millis = FieldParser.secondsToMillis(seconds);
            cal.setTimeZone(tz);
            cal.setTimeInMillis(millis);
            String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR);
            if (hour == 0) hour = 12;
            int minute = cal.get(Calendar.MINUTE);
            String minuteText = minute > 9 ? String.valueOf(minute) : "0" + minute;
            String ampm = cal.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
            return month + " " + day + " - " + hour + ":" + minuteText + " " + ampm;
        } catch (Exception ignored) { }
        return "--";
    }

    /**
     * Puts the label first and the note on a second line as "Amp: ...". Label "a.jpg" with note
     * "5" gives "a.jpg\nAmp: 5"; if both are blank it returns "Attachment pending".
     */
    private String describeAttachment(AttachmentInfo info) {
        if (info == null) return "Attachment pending";
        StringBuilder sb = new StringBuilder();
        if (info.label != null && info.label.trim().length() > 0) {
            sb.append(info.label.trim());
        }
        if (info.note != null && info.note.trim().length() > 0) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("Amp: ").append(info.note.trim());
        }
        return sb.length() > 0 ? sb.toString() : "Attachment pending";
    }

    /**
     * Returns the trimmed text before the first ';', e.g. "clip.mp4;x;y" gives "clip.mp4"; null or
     * blank input gives "".
     */
    private String firstField(String raw) {
        if (raw == null || raw.trim().length() == 0) return "";
        String[] parts = raw.split(";");
        return parts.length > 0 ? parts[0].trim() : "";
    }

    /**
     * Kind 1 is text and kind 2 is move; every other kind counts as media. "all" returns the same
     * list object unfiltered, while an unrecognised filter keeps nothing. Null items are dropped.
     */
    private List<TimelineItem> filterItems(List<TimelineItem> source) {
        if (source == null || "all".equals(filter)) return source;
        List<TimelineItem> filtered = new ArrayList<>();
        for (TimelineItem item : source) {
            if (item == null) continue;
            boolean keep = false;
            if ("text".equals(filter)) {
                keep = item.kind() == 1;
            } else if ("move".equals(filter)) {
                keep = item.kind() == 2;
            } else if ("media".equals(filter)) {
                keep = item.kind() != 1 && item.kind() != 2;
            }
            if (keep) filtered.add(item);
        }
        return filtered;
    }

    /**
     * Returns the record's own number plus its parent number when that is at least 5 characters,
     * does not start with "0000" and is not a duplicate. For own "12345" with parent "00001" the
     * result is ["12345"]; with parent "67890" it is ["12345","67890"].
     */
    private List<String> collectKeys(DBRecord record) {
        List<String> keys = new ArrayList<>();
        if (record == null) return keys;
        String recordNo = trimOrEmpty(record.getDbRecordNumber());
        if (recordNo.length() > 0) keys.add(recordNo);
        String parent = trimOrEmpty(record.getParentRecordNumber());
        if (parent.length() >= 5 && !parent.startsWith("0000") && !keys.contains(parent)) {
            keys.add(parent);
        }
        return keys;
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 8 dp at density 2.0 is 16 px.
     */
    private float toPx(float dp) {
        return dp * TimelineFragment.this.getResources().getDisplayMetrics().density;
    }

    /**
     * Restyles the four filter chips from the current filter, so it must run again after the
     * filter changes to move the highlight.
     */
    private void applyTheme(View root) {
        if (root == null || getActivity() == null) return;
        ThemeSettings theme = ThemeSettings.getInstance(getActivity());
        root.setBackgroundColor(theme.backgroundColor);
        if (recyclerView != null) recyclerView.setBackgroundColor(theme.backgroundColor);
        if (emptyText != null) {
            emptyText.setTextColor(theme.textColor);
            emptyText.setTypeface(theme.useMonospaceFont() ? Typeface.MONOSPACE : Typeface.SANS_SERIF);
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.textSize);
        }
        styleFilterButton(root.findViewById(R.id.timeline_filter_all), theme, "all".equals(filter));
        styleFilterButton(root.findViewById(R.id.timeline_filter_text), theme, "text".equals(filter));
        styleFilterButton(root.findViewById(R.id.timeline_filter_media), theme, "media".equals(filter));
        styleFilterButton(root.findViewById(R.id.timeline_filter_move), theme, "move".equals(filter));
    }

    /**
     * Builds a new rounded background on each call. The stroke is at least one pixel, so at
     * density 0.75 a 1 dp stroke still rounds to 1. Below API 16 the older setBackgroundDrawable
     * is used.
     */
    private void styleFilterButton(TextView button, ThemeSettings theme, boolean active) {
        if (button == null) return;
        button.setTextColor(active ? theme.activeTextColor : theme.textColor);
        button.setTypeface(theme.useMonospaceFont() ? Typeface.MONOSPACE : Typeface.DEFAULT_BOLD);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.chipTextSize);
        GradientDrawable selected = new GradientDrawable();
        selected.setColor(active ? theme.accentColor : Color.TRANSPARENT);
        selected.setCornerRadius(toPx(theme.cornerRadius));
        selected.setStroke(Math.max(1, Math.round(toPx(1))), active ? theme.accentColor : theme.borderColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(selected);
        } else {
            button.setBackgroundDrawable(selected);
        }
    }

    /**
     * A click stores the new filter, restyles the chips and rebuilds the list without pruning. The
     * filter is part of lastState, so the rebuild is not skipped.
     */
    private void bindFilterButton(View root, int id, final String nextFilter) {
        TextView button = root.findViewById(id);
        if (button == null) return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filter = nextFilter;
                applyTheme(root);
                refreshList();
            }
        });
    }

    /**
     * Both records must be REPORTS. The candidate matches when its trimmed parent number is the
     * reference's own number or the reference's qualifying parent, so sibling reports under the
     * same parent also appear.
     */
    private boolean isRelated(DBRecord reference, DBRecord candidate) {
        if (reference == null || candidate == null) return false;
        if (!AppConstants.ServiceType.REPORTS.name().equals(reference.getType())) return false;
        if (!AppConstants.ServiceType.REPORTS.name().equals(candidate.getType())) return false;
        String noteParent = trimOrEmpty(candidate.getParentRecordNumber());
        if (noteParent.length() == 0) return false;
        return collectKeys(reference).contains(noteParent);
    }

    private String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Checks two attachment lists against files under <dbXferDir>/<record number>/. For the main
     * list, a partial match sends the absent entries to uploadPendingItems, and no match at all
     * calls uploadPending. The other-attachments list also counts names in the transfer queue and
     * reports to uploadFixed in the same way. When every entry is present nothing is sent, and any
     * exception ends the pass quietly.
     */
    private void pruneMissingFiles(DBRecord record) {
        try {
            ArrayList<String> attachments = record.listAttachments(false);
            if (attachments != null && !attachments.isEmpty()) {
                ArrayList<String> keep = new ArrayList<>();
                for (String item : attachments) {
                    String fileName = firstField(item);
                    // Entries with no file name are not counted as kept, but they can still land
                    // in the missing list below.
                    if (fileName.length() == 0) continue;
                    File file = new File(AppConstants.dbXferDir.getPath() + "/" + record.getDbRecordNumber() + "/" + fileName);
                    if (file.exists()) keep.add(item);
                }
                // Entries are compared by file name, so a kept descriptor with the same file name
                // counts as present.
                if (keep.size() > 0 && keep.size() < attachments.size()) {
                    ArrayList<String> missing = new ArrayList<>();
                    for (String item : attachments) {
                        String fileName = firstField(item);
                        boolean exists = false;
                        for (String kept : keep) {
                            if (fileName.equals(firstField(kept))) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) missing.add(item);
                    }
                    record.uploadPendingItems(missing);
                } else if (keep.size() == 0) {
                    record.uploadPending();
                }
            }

            ArrayList<String> other = record.listOtherAttachments(false);
            if (other != null && !other.isEmpty()) {
                ArrayList<String> keep = new ArrayList<>();
                for (String item : other) {
                    String fileName = firstField(item);
                    if (fileName.length() == 0) continue;
                    File file = new File(AppConstants.dbXferDir.getPath() + "/" + record.getDbRecordNumber() + "/" + fileName);
                    boolean active = file.exists() || LifeRingApplication.getInstance().getFileTransferQueue().containsFile(fileName);
                    if (active) keep.add(item);
                }
                if (keep.size() > 0 && keep.size() < other.size()) {
                    ArrayList<String> missing = new ArrayList<>();
                    for (String item : other) {
                        String fileName = firstField(item);
                        boolean exists = false;
                        for (String active : keep) {
                            // An other-attachment also counts as present when its own file name is
                            // in the transfer queue, even if no kept entry shares the name.
                            if (fileName.equals(firstField(active))
                                    || LifeRingApplication.getInstance().getFileTransferQueue().containsFile(fileName)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) missing.add(item);
                    }
                    record.uploadFixed(missing);
                } else if (keep.size() == 0) {
                    record.uploadFixed(other);
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Reads the descriptor from the eighth comma field of details, falling back to the record
     * text. In it, the first ';' field is the file name and the fourth is the note. For example
     * "a,b,c,d,e,f,g,pic.jpg;x;y;3" gives file pic.jpg and note "3". A note of "0" or "null" is
     * cleared.
     */
    private AttachmentInfo buildAttachment(DBRecord record) {
        AttachmentInfo info = new AttachmentInfo();
        String raw = null;
        String details = record.getDetails();
        if (details != null) {
            String[] parts = details.split(",");
            if (parts.length > 7) {
                raw = parts[7];
            }
        }
        if (raw == null || raw.trim().length() == 0) {
            raw = record.getText();
        }
        if (raw == null || raw.trim().length() == 0) {
            info.label = "Attachment pending";
            return info;
        }
        String[] parts = raw.split(";");
        String fileName = parts.length > 0 ? parts[0].trim() : raw.trim();
        String note = parts.length > 3 ? parts[3].trim() : "";
        if ("0".equals(note) || "null".equalsIgnoreCase(note)) {
            note = "";
        }
        info.note = note;
        if (fileName.length() == 0 || "0".equals(fileName)) {
            info.label = "Attachment pending";
            return info;
        }
        // The file is looked up under the parent record's folder, not the record's own.
        // loadTimeline only calls this for records whose parent number is non-null.
        File file = new File(AppConstants.dbXferDir.getPath() + "/" + record.getParentRecordNumber().trim() + "/" + fileName);
        info.path = file.getAbsolutePath();
        boolean active = LifeRingApplication.getInstance().getFileTransferQueue().containsFile(fileName);
        // The label follows the outcome: a usable file shows its plain name; otherwise it shows
        // "Downloading: " while the name is in the transfer queue, else "Pending: ".
        info.downloaded = CacheKeys.isFileUsable(file, active);
        if (info.downloaded) {
            info.label = fileName;
        } else {
            info.label = active ? "Downloading: " + fileName : "Pending: " + fileName;
        }
        return info;
    }

    private String trimOrUnknown(String value) {
        return value == null || value.trim().length() == 0 ? "Unknown" : value.trim();
    }

    /**
     * Returns early until the views are bound, and also when the state string equals lastState.
     * The first non-empty list creates and attaches an adapter. An empty list before any adapter
     * exists just shows the empty text.
     */
    private void refreshList() {
        if (recyclerView == null || emptyText == null) return;
        List<TimelineItem> items = loadTimeline();
        items = filterItems(items);
        String state = filter + ":" + newestFirst + ":" + CacheKeys.listSignature(items);
        if (state.equals(lastState)) {
            return;
        }
        lastState = state;
        if (items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            // With an adapter present, control falls through so the adapter gets the empty list
            // and old rows are cleared.
            if (adapter != null) {
                // leave adapter empty when no items
            } else {
                return;
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            if (adapter == null) {
                adapter = new TimelineAdapter(items);
                recyclerView.setAdapter(adapter);
                return;
            }
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * A REPORTS parent collects related reports through isRelated; any other parent takes records
     * whose trimmed parent number equals its own. Notes with blank text are skipped, and unlisted
     * subtypes produce nothing. Item kinds 1 to 6 feed filterItems.
     */
    private List<TimelineItem> loadTimeline() {
        List<TimelineItem> items = new ArrayList<>();
        if (!(data instanceof DBRecord)) return items;
        DBRecord parent = (DBRecord) data;
        ArrayList<DBRecord> all = DBLocal.getAllRecords();
        String key = parent.getDbRecordNumber();
        boolean reportTimeline = AppConstants.ServiceType.REPORTS.name().equals(parent.getType());
        for (DBRecord rec : all) {
            if (rec == null || rec.getParentRecordNumber() == null) continue;
            boolean match = reportTimeline
                    ? isRelated(parent, rec)
                    : rec.getParentRecordNumber().trim().equals(key == null ? "" : key.trim());
            if (!match) continue;
            // record subtypes: 10 note, 4 location, 12 photo, 15 audio, 16 video, 18 file
            int subtype = rec.getRecordSubType();
            if (subtype == 10 && rec.getText() != null && rec.getText().trim().length() > 0) {
                items.add(new TimelineItem(1, "NOTE", formatTime(rec.getModifiedTime()),
                        trimOrUnknown(rec.getName()), rec.getText().trim(), rec.getModifiedTime(), null, true));
            } else if (subtype == 4) {
                // Locale.US keeps a dot as the decimal mark, e.g. latitude 12.345678 prints as
                // "Lat: 12.3457".
                String summary = "Lat: " + String.format(Locale.US, "%.4f", rec.getLatitude())
                        + ", Lon: " + String.format(Locale.US, "%.4f", rec.getLongitude());
                items.add(new TimelineItem(2, "MOVE", formatTime(rec.getModifiedTime()),
                        trimOrUnknown(rec.getName()), summary, rec.getModifiedTime(), null, true));
            } else if (subtype == 12) {
                AttachmentInfo info = buildAttachment(rec);
                items.add(new TimelineItem(3, "PHOTO", formatTime(rec.getModifiedTime()),
                        trimOrUnknown(rec.getName()), describeAttachment(info), rec.getModifiedTime(), info.path, info.downloaded));
            } else if (subtype == 15) {
                AttachmentInfo info = buildAttachment(rec);
                items.add(new TimelineItem(4, "AUDIO", formatTime(rec.getModifiedTime()),
                        trimOrUnknown(rec.getName()), describeAttachment(info), rec.getModifiedTime(), info.path, info.downloaded));
            } else if (subtype == 16) {
                AttachmentInfo info = buildAttachment(rec);
                items.add(new TimelineItem(5, "VIDEO", formatTime(rec.getModifiedTime()),
                        trimOrUnknown(rec.getName()), describeAttachment(info), rec.getModifiedTime(), info.path, info.downloaded));
            } else if (subtype == 18) {
                AttachmentInfo info = buildAttachment(rec);
                items.add(new TimelineItem(6, "FILE", formatTime(rec.getModifiedTime()),
                        trimOrUnknown(rec.getName()), describeAttachment(info), rec.getModifiedTime(), info.path, info.downloaded));
            }
        }
        // Long.compare orders by timestamp without subtraction overflow. Collections.sort is
        // stable, so equal times keep the order of getAllRecords.
        Collections.sort(items, new Comparator<TimelineItem>() {
            @Override
            public int compare(TimelineItem a, TimelineItem b) {
                if (newestFirst) {
                    return Long.compare(b.timestamp(), a.timestamp());
                }
                return Long.compare(a.timestamp(), b.timestamp());
            }
        });
        return items;
    }

    /**
     * The defaults are what callers see when buildAttachment returns early: no path, not
     * downloaded, label "Attachment pending".
     */
    private static class AttachmentInfo {
        String path = null;
        String label = "Attachment pending";
        String note = "";
        boolean downloaded = false;
    }

    /**
     * Before the fragment is attached it only stores the flag, which the next onCreateView
     * applies. The flag is part of lastState, so a change forces a rebind.
     */
    public void setNewestFirst(boolean newestFirst) {
        this.newestFirst = newestFirst;
        if (isAdded()) {
            refreshList();
        }
    }

    /**
     * Called by refreshTask on each poll, so pruning and the signature check run about every two
     * seconds.
     */
    public void refresh() {
        if (data instanceof DBRecord) {
            pruneMissingFiles((DBRecord) data);
        }
        refreshList();
    }

    /**
     * Back with a filter chosen shows all entries again and is used up; with all entries shown it
     * is left to the caller.
     */
    public boolean handleBackPressed() {
        if ("all".equals(filter)) return false;
        filter = "all";
        View root = getView();
        // Reapplying the theme moves the highlight back to the "all" chip.
        if (root != null) applyTheme(root);
        refreshList();
        return true;
    }

    /**
     * Restyles and redraws the existing rows without reloading records or touching lastState.
     */
    public void refreshTheme() {
        View root = getView();
        if (root == null) return;
        applyTheme(root);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_marker_timeline_bottomsheet, container, false);
        TextScale.applyTextScale(root);
        recyclerView = root.findViewById(R.id.bottom_sheet_timeline_recycler_view);
        emptyText = root.findViewById(R.id.bottom_sheet_no_timeline_text);
        // Resetting adapter and lastState makes the first refreshList bind a new adapter to this
        // new RecyclerView, even when the items match the previous view's.
        adapter = null;
        lastState = null;
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);
        applyTheme(root);
        bindFilterButton(root, R.id.timeline_filter_all, "all");
        bindFilterButton(root, R.id.timeline_filter_text, "text");
        bindFilterButton(root, R.id.timeline_filter_media, "media");
        bindFilterButton(root, R.id.timeline_filter_move, "move");
        if (data instanceof DBRecord) {
            pruneMissingFiles((DBRecord) data);
        }
        refreshList();
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the fragment is not in the foreground.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a repeated resume from starting a second polling chain. The first
        // run comes after 1000 ms, then every 2000 ms.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);
    }
}
