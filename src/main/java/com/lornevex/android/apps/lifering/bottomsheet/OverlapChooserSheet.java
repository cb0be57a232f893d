/*
 * Shows a bottom-sheet dialog that lists the map items sharing one spot, grouped under Urgent,
 * Sites, Tracks and Markers headers, and hands the tapped item to a listener. The constructor
 * copies the items and picks a center point. buildSections then turns each MapItem into an
 * EntryItem holding a title, type label, distance, bearing, live flag and a subtitle of age and
 * child-record counts, and OverlapAdapter draws that flat list of headers and entries. While the
 * sheet is shown, a runnable posted on the RecyclerView rebuilds the list every second; onStart
 * starts it and onStop removes it. The show listener sets window flags, insets and sheet height,
 * and the compass toggle shares its on/off state with the activity, which pushes changes back
 * through syncCompassState and refreshIfShowing.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.googleMaps.MapItem;
import com.lornevex.android.apps.lifering.ui.AutofitTextView;
import com.lornevex.android.apps.lifering.util.DBLocal;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.fields.FieldParser;
import app.messages.DBRecord;
import app.messages.TrackFile;
import app.messages.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All list state lives in fields that the inner adapter and holders read directly, so rows change
 * only when items is rebuilt and the adapter is notified.
 */
public class OverlapChooserSheet extends BottomSheetDialog {

    /**
     * Receives the MapItem of the tapped entry row, after the sheet has been dismissed.
     */
    public interface OnItemClickListener {
        void onItemClick(MapItem item);
    }

    /**
     * These keys are both the bucket keys in buildSections and the header text SectionViewHolder
     * shows, so changing one changes what users see.
     */
    private static final String TYPE_SITES = "Sites";
    private static final String TYPE_TRACKS = "Tracks";
    private static final String TYPE_MARKERS = "Markers";
    private static final String TYPE_URGENT = "Urgent";

    private final LifeRingMain activity;
    private final LatLng center;
    /**
     * The sheet's own copy of the constructor's items; every periodic rebuild reads from it, so
     * later changes to the caller's list do not reach the sheet.
     */
    private final List<MapItem> markers = new ArrayList<>();
    /**
     * Flat list backing OverlapAdapter, with each SectionItem followed by its sorted entries;
     * buildSections clears and refills it in place.
     */
    private final List<ListItem> items = new ArrayList<>();
    private final OnItemClickListener listener;
    private RecyclerView recyclerView;
    private TextView compassToggle;
    private OverlapAdapter adapter;
    /**
     * Read by every entry bind to show or hide the compass pill; the toggle flips it and
     * syncCompassState resets it from the activity.
     */
    private boolean compassOn;

    // Rebuilds the list once per second while the sheet is showing
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the dialog is hidden, so a leftover pending post does nothing and
            // does not repost.
            if (!isShowing() || recyclerView == null) {
                return;
            }
            refreshItems();
            recyclerView.postDelayed(this, 1000L);
        }
    };

    public OverlapChooserSheet(LifeRingMain activity, List<MapItem> items, LatLng center, OnItemClickListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        // A missing, NaN or exact 0,0 center falls back to the mean of the items' valid positions.
        // That mean is null when no position is valid, and every distance is then null.
        this.center = isValidLatLng(center) ? center : averageLocation(items);
        // The first compass state comes from the same activity call that syncCompassState reads
        // later.
        compassOn = activity.canShowBottomSheet();
        this.markers.addAll(items);
        // Inflated without a parent because setContentView places it inside the dialog's own sheet
        // container.
        View view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_overlap_chooser, null, false);
        setContentView(view);
        setupViews(view, items);
    }

    private void setupViews(View view, List<MapItem> list) {
        TextView titleView = view.findViewById(R.id.overlap_chooser_title);
        TextView subtitleView = view.findViewById(R.id.overlap_chooser_subtitle);
        RecyclerView recycler = view.findViewById(R.id.overlap_chooser_recycler);
        View handle = view.findViewById(R.id.overlap_chooser_handle);
        recyclerView = recycler;
        // The toggle must be found before applyTheme runs, because applyTheme styles it only when
        // it is non-null.
        compassToggle = view.findViewById(R.id.overlap_chooser_compass_toggle);

        titleView.setText(R.string.items_at_this_location);
        // The count is fixed here and is not updated by the periodic refresh.
        subtitleView.setText(activity.getString(R.string.items_count, list.size()));

        applyTheme(view, handle, titleView, subtitleView, recycler);
        // Sections are built before the adapter exists, so its first getItemCount already sees the
        // full list.
        buildSections(list);

        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OverlapAdapter();
        recycler.setAdapter(adapter);

        // Lists of four or fewer items get a 300dp floor so the sheet does not shrink to a sliver;
        // the show listener applies the same rule again once layout params exist.
        if (list.size() <= 4) {
            recycler.setMinimumHeight(dpToPx(300));
        }

        compassToggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state is flipped locally, then relabelled, then reported to the
                        // activity, which keeps the label and the activity in step;
                        // updateCompassLabel also rebinds rows so compass pills appear or vanish.
                        compassOn = !compassOn;
                        updateCompassLabel();
                        activity.refreshSheet(compassOn);
                    }
                });

        // Runs after the adapter and toggle exist, since updateCompassLabel needs both to relabel
        // and rebind.
        syncCompassState();

        // Window, inset and height changes wait for the show event because the material container
        // and its behavior exist only after the dialog is attached.
        setOnShowListener(dialog -> {
            applyWindowFlags();
            // Wrapper paddings are zeroed first and the bottom inset is then added to the
            // RecyclerView alone, so the list draws under the navigation bar while its last row
            // can still scroll clear of it.
            clearContainerPadding();
            applyNavigationBarPadding(recycler);
            FrameLayout container = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (container == null) return;
            container.setBackgroundColor(
                    ThemeSettings.get(getContext()).backgroundColor);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(container);
            // With collapsed skipped, a downward drag dismisses the sheet instead of parking it at
            // peek height; fit-to-contents sizes the expanded state to the content.
            behavior.setSkipCollapsed(true);
            behavior.setFitToContents(true);

            // Caps the sheet at 72% of the display height; for example, a 2000px display gives a
            // 1440px cap.
            int maxHeight = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.72f);

            View sheetRoot = container.getChildCount() > 0 ? container.getChildAt(0) : null;
            if (sheetRoot != null && sheetRoot.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheetRoot.getLayoutParams();
                params.gravity = Gravity.BOTTOM;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                sheetRoot.setLayoutParams(params);
            }

            ViewGroup.LayoutParams recyclerParams = recycler.getLayoutParams();
            if (list.size() <= 4) {
                recycler.setMinimumHeight(dpToPx(300));
                recyclerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                recycler.setMinimumHeight(0);
                // Longer lists get a fixed height under the cap, leaving 96dp for the handle,
                // title and subtitle. At density 2 that is 1440 - 192 = 1248px, and the list
                // scrolls inside it.
                recyclerParams.height = maxHeight - dpToPx(96);
            }
            recycler.setLayoutParams(recyclerParams);

            // Posted so it runs on a later UI turn, after the layout pass the parameter changes
            // above trigger, and it receives the cap, container and behavior.
            container.post(new BottomSheetResizer(this, sheetRoot, maxHeight, container, behavior));
        });
    }

    /**
     * Turns off fitsSystemWindows and zeroes padding on the three material wrapper views, so that
     * only applyNavigationBarPadding accounts for the navigation bar.
     */
    private void clearContainerPadding() {
        resetWindowInsets((View) findViewById(com.google.android.material.R.id.container));
        resetWindowInsets((View) findViewById(com.google.android.material.R.id.coordinator));
        resetWindowInsets((View) findViewById(com.google.android.material.R.id.design_bottom_sheet));
    }

    /**
     * Called from both onStart and the show listener. It sets or clears only specific bits and
     * leaves the decor's other visibility flags as they are.
     */
    private void applyWindowFlags() {
        Window window = getWindow();
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        int bg = ThemeSettings.get(getContext()).backgroundColor;

        // Removing the dim and making the window full-size keeps the content behind visible and
        // lets the sheet reach under the navigation bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // A transparent bar, with contrast enforcement off on Q and later, lets the sheet's
        // background colour show through the navigation area.
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }

        View decor = window.getDecorView();
        if (decor == null) {
            return;
        }

        int flags = decor.getSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A light sheet background gets dark navigation icons and a dark one gets light icons,
            // judged by isLightColor on the theme colour.
            if (isLightColor(bg)) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }

        decor.setSystemUiVisibility(flags);
    }

    /**
     * Looks up the platform dimension navigation_bar_height by name. A missing resource gives id 0
     * and a height of 0, so the padding falls back to the 8dp margin alone. This is the resource
     * value, not a live inset.
     */
    private int getNavigationBarHeight() {
        int id = getContext().getResources()
                .getIdentifier("navigation_bar_height", "dimen", "android");

        if (id > 0) {
            return getContext().getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    private void applyNavigationBarPadding(RecyclerView recycler) {
        // For example, at density 3 with a 126px bar this is 24 + 126 = 150px; the max below keeps
        // any larger padding already set.
        int bottom = dpToPx(8) + getNavigationBarHeight();
        recycler.setPadding(
                recycler.getPaddingLeft(),
                recycler.getPaddingTop(),
                recycler.getPaddingRight(),
                Math.max(recycler.getPaddingBottom(), bottom)
        );
    }

    /**
     * Rounds instead of truncating, so 1dp at density 1.5 becomes 2px, not 1.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Runs on every refresh and recomputes each entry from its MapItem. Categories with no entries
     * get no header.
     */
    private void buildSections(List<MapItem> list) {
        HashMap<String, List<EntryItem>> buckets = new HashMap<>();
        buckets.put(TYPE_URGENT, new ArrayList<>());
        buckets.put(TYPE_SITES, new ArrayList<>());
        buckets.put(TYPE_TRACKS, new ArrayList<>());
        buckets.put(TYPE_MARKERS, new ArrayList<>());

        for (MapItem marker : list) {
            EntryItem item = createItem(marker);
            // categoryOf only returns the four keys seeded above, so the null check only matters
            // if a new category is added without a bucket.
            List<EntryItem> bucket = buckets.get(item.category);
            if (bucket != null) {
                bucket.add(item);
            }
        }

        // Nearest comes first when both distances exist and differ by more than 0.1m. Otherwise
        // the larger distanceMeters comes first when the two differ by more than 100. Otherwise
        // titles are compared ignoring case. For example, 5.0m and 5.05m tie on distance, so
        // values of 2000 and 1000 put the 2000 entry first.
        Comparator<EntryItem> locationSort = new Comparator<EntryItem>() {
            @Override
            public int compare(EntryItem a, EntryItem b) {
                if (a.distance != null && b.distance != null) {
                    double diff = a.distance - b.distance;
                    if (Math.abs(diff) > 0.1d) {
                        return diff < 0 ? -1 : 1;
                    }
                }

                long aTime = a.distanceMeters;
                long bTime = b.distanceMeters;

                if (Math.abs(aTime - bTime) > 100L) {
                    return aTime <= bTime ? 1 : -1;
                }

                return a.title.compareToIgnoreCase(b.title);
            }
        };
        // Cleared before refilling so a rebuild replaces the rows instead of appending; the
        // adapter must be notified afterwards, as refreshItems does.
        items.clear();
        String[] order = new String[]{TYPE_URGENT, TYPE_SITES, TYPE_TRACKS, TYPE_MARKERS};
        for (String type : order) {
            List<EntryItem> bucket = buckets.get(type);
            if (bucket == null || bucket.isEmpty()) {
                continue;
            }
            Collections.sort(bucket, locationSort);
            items.add(new SectionItem(type));
            items.addAll(bucket);
        }
    }

    /**
     * The bearing is cleared last for isSameOwner items, and the subtitle reuses the timestamp
     * computed above instead of scanning again.
     */
    private EntryItem createItem(MapItem marker) {
        EntryItem item = new EntryItem();
        item.marker = marker;
        item.icon = marker.icon;
        item.title = titleOf(marker);
        item.category = categoryOf(marker);
        item.typeLabel = upperLabelOf(marker);
        item.distanceMeters = getLatestTimestamp(marker.data);
        item.distance = distanceFromCenter(marker.getPosition());
        item.bearing = bearingTo(marker.getPosition());
        // Only TrackFile payloads that the activity says should show on the map are live; this
        // flag controls the live pill and its click action.
        item.live = marker.data instanceof TrackFile && activity.shouldShowOnMap((TrackFile) marker.data);
        if (isSameOwner(marker)) {
            item.bearing = null;
        }
        item.subtitle = buildSubtitle(marker, item.distanceMeters);
        return item;
    }

    /**
     * Urgent is checked before the track split, so a verified first track is listed under Urgent,
     * not Sites.
     */
    private String categoryOf(MapItem marker) {
        if (isUrgent(marker)) {
            return TYPE_URGENT;
        }
        Object payload = marker.data;
        if (payload instanceof TrackFile) {
            return ((TrackFile) payload).isFirstTrack() ? TYPE_SITES : TYPE_TRACKS;
        }
        return TYPE_MARKERS;
    }

    /**
     * Tries the marker's trimmed title first, then a DBRecord's latest text or name, then a
     * TrackFile's route name, and returns an empty string when none applies.
     */
    private String titleOf(MapItem marker) {
        if (marker.title != null && marker.title.trim().length() > 0) {
            return marker.title.trim();
        }
        Object payload = marker.data;
        if (payload instanceof DBRecord) {
            DBRecord record = (DBRecord) payload;
            // findLatestText(true) is tried before the record name, so a record with text shows
            // that text as its title.
            String text = record.findLatestText(true);
            if (text != null && text.trim().length() > 0) {
                return text.trim();
            }
            if (record.getName() != null) {
                return record.getName().trim();
            }
        }
        if (payload instanceof TrackFile) {
            TrackFile fix = (TrackFile) payload;
            if (fix.getRoute() != null && fix.getRoute().getName() != null) {
                return fix.getRoute().getName().trim();
            }
        }
        return "";
    }

    private boolean isUrgent(MapItem marker) {
        Object payload = marker.data;
        return payload instanceof TrackFile && ((TrackFile) payload).isVerified();
    }

    /**
     * True only for a first-track TrackFile whose origin id equals the origin id of
     * SessionManager's current fix; createItem then drops the bearing, so no compass arrow shows
     * for that row.
     */
    private boolean isSameOwner(MapItem marker) {
        if (!(marker.data instanceof TrackFile)) {
            return false;
        }

        TrackFile item = (TrackFile) marker.data;
        TrackFile current = SessionManager.getCurrentFix();

        if (item.isFirstTrack() && current != null &&
                item.getOrigin() != null &&
                current.getOrigin() != null) {

            return item.getOrigin().getId()
                    .equals(current.getOrigin().getId());
        }
        return false;
    }

    /**
     * Uses the same precedence as categoryOf, so the pill text always agrees with the section the
     * entry sits in.
     */
    private String upperLabelOf(MapItem marker) {
        if (isUrgent(marker)) {
            return activity.getString(R.string.urgent_upper);
        }
        Object payload = marker.data;
        if (payload instanceof TrackFile) {
            return ((TrackFile) payload).isFirstTrack()
                    ? activity.getString(R.string.site_upper)
                    : activity.getString(R.string.track_upper);
        }
        return activity.getString(R.string.marker_upper);
    }

    // Newest modification time among the record's children, else the record's own time
    private long getLatestTimestamp(Object payload) {
        // A TrackFile payload returns its update time directly, with no child scan.
        if (payload instanceof TrackFile) {
            return ((TrackFile) payload).getUpdateTime();
        }
        if (!(payload instanceof DBRecord)) {
            return 0L;
        }

        DBRecord parent = (DBRecord) payload;
        // The parent's own time, converted with FieldParser.secondsToMillis, is returned only when
        // no child has a positive time.
        long parentTime = FieldParser.secondsToMillis(parent.getModifiedTime());
        String key = trimOrEmpty(parent.getDbRecordNumber());
        long latest = 0L;

        // Scans every local record on each call; with the one-second refresh, this scan repeats
        // for every DBRecord entry on each tick.
        for (DBRecord record : DBLocal.getAllRecords()) {
            if (record == null || record.getParentRecordNumber() == null) {
                continue;
            }
            // Both record numbers are trimmed before comparing, so surrounding whitespace does not
            // break the match.
            if (!trimOrEmpty(record.getParentRecordNumber()).equals(key)) {
                continue;
            }
            latest = Math.max(latest, FieldParser.secondsToMillis(record.getModifiedTime()));
        }

        return latest > 0 ? latest : parentTime;
    }

    /**
     * Null, NaN and exact 0,0 count as no position; any other coordinates pass, including values
     * outside the normal latitude and longitude ranges.
     */
    private static boolean isValidLatLng(LatLng latLng) {
        return latLng != null
                && !Double.isNaN(latLng.latitude)
                && !Double.isNaN(latLng.longitude)
                && (latLng.latitude != 0d || latLng.longitude != 0d);
    }

    private Double distanceFromCenter(LatLng position) {
        // A null result sends the comparator on to its time and title rules for that pair.
        if (!isValidLatLng(position) || !isValidLatLng(center)) {
            return null;
        }

        float[] result = new float[1];
        Location.distanceBetween(center.latitude, center.longitude,
                position.latitude, position.longitude, result);
        // distanceBetween writes the distance in metres into result[0].
        return (double) result[0];
    }

    /**
     * Plain arithmetic mean of the valid positions; for example, (10,20) and (12,22) give (11,21).
     * Null or invalid markers are skipped, and null is returned when none remain.
     */
    private static LatLng averageLocation(List<MapItem> list) {
        double sumLat = 0d;
        double sumLng = 0d;
        int count = 0;

        for (MapItem marker : list) {
            if (marker == null || marker.getPosition() == null || !isValidLatLng(marker.getPosition())) {
                continue;
            }
            sumLat += marker.getPosition().latitude;
            sumLng += marker.getPosition().longitude;
            count++;
        }

        if (count == 0) {
            return null;
        }
        return new LatLng(sumLat / count, sumLng / count);
    }

    /**
     * Returns null when there is no current fix or no position; otherwise returns the initial
     * bearing from result[1], brought into the 0 to 360 range.
     */
    private Float bearingTo(LatLng position) {
        TrackFile location = SessionManager.getCurrentFix();
        if (location == null || position == null) {
            return null;
        }

        float[] result = new float[2];
        Location.distanceBetween(
                location.getAvgSpeed(),
                location.getPeakSpeed(),
                position.latitude,
                position.longitude,
                result
        );

        // distanceBetween reports the initial bearing in degrees from -180 to 180, so -90 becomes
        // 270 here.
        float value = result[1];
        while (value < 0f) {
            value += 360f;
        }
        return value % 360f;
    }

    /**
     * For example, 125,000ms ago gives 2m ago and 7,200,000ms gives 2h ago, since integer division
     * truncates. A timestamp in the future is clamped to 0 and reads as just now. Only just now
     * comes from a string resource; the other suffixes are fixed English.
     */
    private String formatTimeAgo(long timestamp) {
        long time = Math.max(0L, System.currentTimeMillis() - timestamp);
        if (time < 60_000L) {
            return activity.getString(R.string.just_now);
        }
        if (time < 3_600_000L) {
            return (time / 60_000L) + "m ago";
        }
        if (time < 86_400_000L) {
            return (time / 3_600_000L) + "h ago";
        }
        return (time / 86_400_000L) + "d ago";
    }

    /**
     * DBRecord payloads get the age plus a child-type summary; other payloads get just the age, or
     * an empty subtitle when the timestamp is 0.
     */
    private String buildSubtitle(MapItem marker, long latestTimestamp) {
        List<String> parts = new ArrayList<>();

        if (latestTimestamp > 0L) {
            parts.add(formatTimeAgo(latestTimestamp));
        }

        Object payload = marker.data;
        if (payload instanceof DBRecord) {
            String summary = buildTypeSummary((DBRecord) payload);
            if (summary.length() > 0) {
                parts.add(summary);
            }
        }

        return joinWithBullets(parts);
    }

    /**
     * Counts children by the label typeLabelFor gives their sub type. Present categories are then
     * listed in the fixed order moves, attachments, notes, other, with counts for the first two
     * and a plus_more entry for the rest. For example, moves 3, notes 1 and other 2 show moves and
     * notes with their counts, plus plus_more with 1.
     */
    private String buildTypeSummary(DBRecord parent) {
        HashMap<String, Integer> counts = new HashMap<>();
        String key = trimOrEmpty(parent.getDbRecordNumber());

        for (DBRecord record : DBLocal.getAllRecords()) {
            if (record == null || record.getParentRecordNumber() == null) {
                continue;
            }
            if (!trimOrEmpty(record.getParentRecordNumber()).equals(key)) {
                continue;
            }

            String label = typeLabelFor(record.getRecordSubType());
            Integer count = counts.get(label);
            counts.put(label, count == null ? 1 : count + 1);
        }

        List<String> types = new ArrayList<>();
        addCategoryIfPresent(types, counts, activity.getString(R.string.moves_title));
        addCategoryIfPresent(types, counts, activity.getString(R.string.attachments_title));
        addCategoryIfPresent(types, counts, activity.getString(R.string.notes));
        addCategoryIfPresent(types, counts, activity.getString(R.string.other_title));

        if (types.isEmpty()) {
            return "";
        }

        List<String> output = new ArrayList<>();
        int shown = Math.min(2, types.size());
        for (int index = 0; index < shown; index++) {
            String label = types.get(index);
            // counts.get cannot return null here, because addCategoryIfPresent kept only labels
            // with a positive count.
            output.add(activity.getString(R.string.category_count, label, counts.get(label)));
        }
        int remaining = types.size() - shown;
        if (remaining > 0) {
            output.add(activity.getString(R.string.plus_more, remaining));
        }

        return joinWithBullets(output);
    }

    /**
     * Skips missing or zero counts, so only categories that have children appear.
     */
    private void addCategoryIfPresent(List<String> output, Map<String, Integer> counts, String label) {
        Integer count = counts.get(label);
        if (count != null && count > 0) {
            output.add(label);
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Defers the rebuild to the RecyclerView's message queue and skips it if the dialog was hidden
     * in the meantime.
     */
    private void refreshLater() {
        if (recyclerView == null) {
            return;
        }

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (isShowing() == false) {
                    return;
                }
                refreshItems();
            }
        });
    }

    /**
     * Drops null and blank parts and trims the rest, so a missing age or summary leaves no stray
     * separator; for example, ["2m ago", " ", "Notes"] gives "2m ago  •  Notes".
     */
    private String joinWithBullets(List<String> parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().length() == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("  •  ");
            }
            builder.append(part.trim());
        }
        return builder.toString();
    }

    /**
     * The labels returned here are the same strings buildTypeSummary counts and looks up, so both
     * must use the same resources; any sub type not listed falls under other.
     */
    private String typeLabelFor(int subType) {
        if (subType == 4) {
            return activity.getString(R.string.moves_title);
        }
        if (subType == 10) {
            return activity.getString(R.string.notes);
        }
        if (subType == 12 || subType == 15 || subType == 16 || subType == 18) {
            return activity.getString(R.string.attachments_title);
        }
        return activity.getString(R.string.other_title);
    }

    /**
     * Uppercasing rewrites the title text that setupViews has already set, so the title must be
     * set before this call.
     */
    private void applyTheme(View root, View handle, TextView title, TextView subtitle, RecyclerView recycler) {
        ThemeSettings t = ThemeSettings.get(activity);
        applyBackground(root, t.backgroundColor, t.borderColor, t.sheetCornerRadius);
        applyPillStyle(handle, t);

        if (t.isUppercaseTitles()) {
            title.setText(title.getText().toString().toUpperCase(Locale.US));
        }
        title.setTextColor(t.primaryTextColor);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(getOverlapTextSize(t));
        title.setTypeface(t.getTitleTypeface(activity));
        subtitle.setTextColor(t.secondaryTextColor);
        subtitle.setTextSize(t.bodyTextSize);
        subtitle.setTypeface(t.getBodyTypeface(activity));
        recycler.setBackgroundColor(t.backgroundColor);
        if (compassToggle != null) {
            compassToggle.setTextColor(t.accentColor);
            compassToggle.setTextSize(t.pillTextSize);
            compassToggle.setTypeface(t.getTitleTypeface(activity));
            // A fill colour of 0 is fully transparent, so the toggle shows only an accent outline
            // and its text.
            applyRoundBackground(compassToggle, 0, t.accentColor, t.pillCornerRadius);
        }
    }

    /**
     * A 999dp radius is more than half the height of any handle, so GradientDrawable draws fully
     * rounded ends.
     */
    private static void applyPillStyle(View view, ThemeSettings t) {
        applyRoundBackground(view, t.accentColor, t.accentColor, 999f);
    }

    /**
     * Corner radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left, so
     * only the top corners are rounded and the bottom edge stays square against the screen edge.
     */
    private static void applyBackground(View view, int color, int strokeColor, float cornerDp) {
        if (view == null) return;

        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setStroke(dpToPixels(view, 1f), strokeColor);

        float r = dpToPixels(view, cornerDp);

        d.setCornerRadii(new float[]{
                r, r,
                r, r,
                0, 0,
                0, 0
        });

        // setBackground exists from Jelly Bean on; older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(d);
        } else {
            view.setBackgroundDrawable(d);
        }
    }

    private static void applyRoundBackground(View view, int color, int strokeColor, float cornerDp) {
        if (view == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(dpToPixels(view, 1f), strokeColor);
        drawable.setCornerRadius(dpToPixels(view, cornerDp));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Static counterpart of dpToPx that reads density from the view's resources, for use by the
     * static styling helpers and the view holders.
     */
    private static int dpToPixels(View view, float dp) {
        return Math.round(dp * view.getResources().getDisplayMetrics().density);
    }

    private static float getOverlapTextSize(ThemeSettings t) {
        return t.headerTextSize;
    }

    /**
     * Shows the pill only when mode is on and a bearing exists. The arrow is tinted with the
     * accent colour and rotated by bearing minus heading, brought into 0 to 360. For example,
     * bearing 30 and heading 350 give -320, which becomes 40; a null heading uses the bearing
     * alone.
     */
    public static void updateArrow(View root,
                                   final ImageView arrow,
                                   boolean mode,
                                   Float bearing,
                                   Float heading) {
        if (root == null || arrow == null) {
            return;
        }

        if (mode && bearing != null) {
            root.setVisibility(View.VISIBLE);
            root.setAlpha(1f);
            arrow.setColorFilter(
                    ThemeSettings.get(root.getContext()).accentColor,
                    PorterDuff.Mode.SRC_IN
            );

            float rotation = bearing;

            if (heading != null) {
                rotation -= heading;
            }

            while (rotation < 0f) {
                rotation += 360f;
            }

            arrow.setRotation(rotation % 360f);
        } else {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * Public hook for the activity after its compass state changes; it also rebinds the rows
     * through updateCompassLabel.
     */
    public void syncCompassState() {
        // Keep sheet in sync with activity compass state
        compassOn = activity.canShowBottomSheet();
        updateCompassLabel();
    }

    /**
     * Public hook for outside updates; it does nothing while the sheet is hidden, and the rebuild
     * runs on a later UI turn through refreshLater.
     */
    public void refreshIfShowing() {
        if (!isShowing()) {
            return;
        }
        refreshLater();
    }

    /**
     * Posting to the toggle runs the label change and the row rebind on the UI thread after the
     * current work. notifyDataSetChanged is needed because compassOn is read only in bind.
     */
    private void updateCompassLabel() {
        if (compassToggle == null) {
            return;
        }

        compassToggle.post(new Runnable() {
            @Override
            public void run() {
                if (compassToggle != null) {
                    compassToggle.setText(compassOn ? R.string.compass_on : R.string.compass_off);
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                if (recyclerView != null) {
                    recyclerView.invalidate();
                }
            }
        });
    }

    /**
     * Rebuilds from the stored marker copy, so distances, bearings, ages and subtitles are all
     * recomputed, then redraws every row.
     */
    private void refreshItems() {
        buildSections(markers);
        if (adapter != null) adapter.notifyDataSetChanged();
        if (recyclerView != null) recyclerView.invalidate();
    }

    private void startRefresh() {
        if (recyclerView == null) {
            return;
        }
        // Removing before posting keeps a single one-second loop even if onStart runs twice
        // without an onStop in between.
        recyclerView.removeCallbacks(refreshRunnable);
        recyclerView.post(refreshRunnable);
    }

    private void stopRefresh() {
        if (recyclerView != null) {
            recyclerView.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyWindowFlags();
        startRefresh();
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop so no pending tick runs after the dialog leaves the screen;
        // the runnable also checks isShowing on its own.
        stopRefresh();
        super.onStop();
    }

    private void resetWindowInsets(View view) {
        if (view == null) {
            return;
        }
        view.setFitsSystemWindows(false);
        view.setPadding(0, 0, 0, 0);
    }

    /**
     * Scales the whole drawable to fit a transparent sizePx square, keeping its aspect ratio and
     * centring it. For example, a 100x50 bitmap at size 88 gets scale 0.88 and becomes 88x44 at
     * top 22. A null drawable or a non-positive size returns the input unchanged.
     */
    private static Drawable circleCropDrawable(View root, Drawable drawable, int sizePx) {
        if (drawable == null || sizePx <= 0) {
            return drawable;
        }

        Bitmap source = drawableToBitmap(drawable, sizePx);
        if (source == null) {
            return drawable;
        }

        Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Rect srcRect = new Rect(0, 0, source.getWidth(), source.getHeight());

        // Math.max(1, ...) keeps a zero-width or zero-height bitmap from dividing by zero.
        float scale = Math.min(
                sizePx / (float) Math.max(1, source.getWidth()),
                sizePx / (float) Math.max(1, source.getHeight())
        );

        int dstWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int dstHeight = Math.max(1, Math.round(source.getHeight() * scale));
        int left = (sizePx - dstWidth) / 2;
        int top = (sizePx - dstHeight) / 2;
        Rect dstRect = new Rect(left, top, left + dstWidth, top + dstHeight);

        canvas.drawBitmap(source, srcRect, dstRect, null);
        return new BitmapDrawable(root.getResources(), output);
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is drawn into a new bitmap at
     * its intrinsic size, using fallbackSize for any axis whose intrinsic size is not positive.
     */
    private static Bitmap drawableToBitmap(Drawable drawable, int fallbackSize) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallbackSize;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallbackSize;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds are saved and restored because drawing needs them set to the canvas size,
        // while the same drawable may be shown elsewhere with bounds of its own.
        Rect old = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        drawable.setBounds(old);
        return bitmap;
    }

    /**
     * Weights the normalised channels by 0.299, 0.587 and 0.114 and counts a sum above 0.5 as
     * light; alpha is ignored. For example, white scores 1.0, while pure red scores only 0.299 and
     * counts as dark.
     */
    private static boolean isLightColor(int color) {
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        double lum = 0.299 * r + 0.587 * g + 0.114 * b;
        return lum > 0.5;
    }

    /**
     * viewType 0 marks a section header and 1 an entry; the adapter chooses layouts and holders
     * from this value, so the two subclasses must keep these numbers.
     */
    private abstract static class ListItem {
        final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    private static final class SectionItem extends ListItem {
        final String title;

        SectionItem(String title) {
            super(0);
            this.title = title;
        }
    }

    private static final class EntryItem extends ListItem {
        MapItem marker;
        Drawable icon;
        String category;
        String typeLabel;
        String title;
        String subtitle;
        /**
         * Metres from the center, or null when either position is invalid.
         */
        Double distance;
        /**
         * Null hides the compass pill through updateArrow.
         */
        Float bearing;
        boolean live;
        /**
         * Holds getLatestTimestamp's result, which drives both the comparator's second rule and
         * the age in the subtitle.
         */
        long distanceMeters;

        EntryItem() {
            super(1);
        }
    }

    /**
     * Reads the outer items list directly and keeps no copy, so it must be notified after every
     * buildSections.
     */
    private final class OverlapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return items.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                return new SectionViewHolder(
                        inflater.inflate(R.layout.item_overlap_chooser_section, parent, false)
                );
            }
            return new EntryViewHolder(
                    inflater.inflate(R.layout.item_overlap_chooser_entry, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);
            // The casts rely on the item at this position having the same viewType that chose the
            // holder.
            if (holder instanceof SectionViewHolder) {
                ((SectionViewHolder) holder).bind((SectionItem) item);
            } else {
                ((EntryViewHolder) holder).bind((EntryItem) item);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class SectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        SectionViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.overlap_section_title);
        }

        /**
         * Shows the section key as the header text, restyled from the current theme on every bind.
         */
        void bind(SectionItem item) {
            ThemeSettings t = ThemeSettings.get(title.getContext());
            title.setText(item.title);
            title.setTextColor(t.secondaryTextColor);
            title.setTextSize(t.sectionTextSize);
            title.setTypeface(t.getBodyTypeface(title.getContext()));
        }
    }

    private final class EntryViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final AutofitTextView title;
        private final TextView subtitle;
        private final TextView typePill;
        private final TextView livePill;
        private final View compassPill;
        private final ImageView compassArrow;
        private final View divider;

        EntryViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.overlap_item_icon);
            title = view.findViewById(R.id.overlap_item_title);
            subtitle = view.findViewById(R.id.overlap_item_subtitle);

            livePill = view.findViewById(R.id.overlap_item_live_pill);
            typePill = view.findViewById(R.id.overlap_item_type_pill);
            compassPill = view.findViewById(R.id.overlap_item_compass_pill);
            compassArrow = view.findViewById(R.id.overlap_item_compass_arrow);

            divider = view.findViewById(R.id.overlap_item_divider);
        }

        /**
         * Every view is restyled and every listener reset on each bind, because holders are
         * recycled across different rows.
         */
        void bind(final EntryItem item) {
            ThemeSettings t = ThemeSettings.get(this.itemView.getContext());

            this.itemView.setBackgroundColor(t.itemBackgroundColor);
            this.itemView.setPadding(0, 0, 0, 0);

            this.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            this.icon.setAdjustViewBounds(false);
            // The icon is fitted into a 44dp square and padded 4dp inside a rounded theme
            // background.
            this.icon.setImageDrawable(
                    circleCropDrawable(this.itemView, item.icon, dpToPixels(this.itemView, 44f))
            );
            this.icon.setPadding(
                    dpToPixels(this.itemView, 4f),
                    dpToPixels(this.itemView, 4f),
                    dpToPixels(this.itemView, 4f),
                    dpToPixels(this.itemView, 4f)
            );
            applyRoundBackground(this.icon, t.iconBackgroundColor, t.borderColor, t.pillCornerRadius);

            this.title.setText(item.title);
            this.title.setTextColor(t.primaryTextColor);
            this.title.setTextSize(t.titleTextSize);
            this.title.setTypeface(t.getTitleTypeface(this.itemView.getContext()));

            this.subtitle.setText(item.subtitle);
            this.subtitle.setTextColor(t.secondaryTextColor);
            this.subtitle.setTextSize(t.bodyTextSize);
            this.subtitle.setTypeface(t.getBodyTypeface(this.itemView.getContext()));

            this.divider.setBackgroundColor(t.borderColor);

            this.typePill.setText(item.typeLabel);
            this.typePill.setTextColor(t.accentColor);
            this.typePill.setTextSize(t.pillTextSize);
            this.typePill.setTypeface(t.getBodyTypeface(this.itemView.getContext()));
            applyRoundBackground(this.typePill, 0, t.accentColor, t.pillCornerRadius);

            applyRoundBackground(this.compassPill, 0, t.accentColor, t.pillCornerRadius);

            this.livePill.setTextColor(Color.WHITE);
            this.livePill.setTextSize(t.pillTextSize);
            applyRoundBackground(this.livePill, t.liveColor, t.liveColor, t.pillCornerRadius);

            this.livePill.setVisibility(item.live ? View.VISIBLE : View.GONE);
            // A non-live row sets a null listener so a recycled holder drops a previous live row's
            // action. A live pill tap dismisses the sheet and then asks the activity to adjust map
            // padding for that marker.
            this.livePill.setOnClickListener(item.live ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.adjustMapPaddingForState(item.marker);
                        }
                    });
                }
            } : null);
            // The activity's current bearing is passed as the heading, so the arrow shows the
            // item's bearing minus that value; compassOn and a non-null bearing decide whether the
            // pill shows.
            updateArrow(this.compassPill, this.compassArrow, compassOn, item.bearing, activity.getBearing());

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sheet is dismissed before the callback, so the listener runs while the
                    // sheet is already closing.
                    dismiss();
                    listener.onItemClick(item.marker);
                }
            });
        }
    }
}
