/*
 * Shows the photos attached to a TrackFile or DBRecord source as a three-column grid inside a
 * bottom sheet, or an empty message when there are none. Each new view rebuilds the item list from
 * the source, reuses the adapter across views, and wires the previous and next buttons to the main
 * activity's pages. When that activity supports a map, the buttons are hidden and theming is
 * applied instead. Building the list has side effects. For a track, it calls setHasPhoto(false)
 * after taking the photo. For a record, it requests uploads of attachments that are not found
 * locally. refresh re-themes and redraws without rebuilding the list.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;

import app.messages.DBRecord;
import app.messages.TrackFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bottom-sheet page listing photos for a TrackFile or a DBRecord in a three-column grid.
 */
public class PhotoSheetFragment extends Fragment {

	/**
	 * Recreated in each onCreateView, because a layout manager belongs to one RecyclerView.
	 */
	private GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    PhotoAdapter adapter;
    TextView emptyText;
    /**
     * Stays null when the no-argument constructor is used, and then no items are built, so the
     * grid stays empty.
     */
    Object source = null;
    ImageButton previousButton;
    ImageButton nextButton;
    LifeRingApplication app = LifeRingApplication.getInstance();

    /**
     * Replaced by the result of buildItems. The adapter is given this same list reference.
     */
    List<PhotoItem> items = new ArrayList<>();

    public PhotoSheetFragment() {
    }

    public PhotoSheetFragment(Object source) {
        this.source = source;
    }

    public static PhotoSheetFragment newInstance(Object source) {
        return new PhotoSheetFragment(source);
    }

    /**
     * Returns early when there is no view or attached activity. Each lookup is null-checked, so it
     * can run before the grid and empty text are found.
     */
    private void applyTheme(View view) {
        if (view == null || getActivity() == null) {
            return;
        }
        ThemeSettings ts = ThemeSettings.from(getActivity());
        view.setBackgroundColor(Color.TRANSPARENT);
        View photoCard = view.findViewById(R.id.bottom_sheet_photo_card);
        if (photoCard != null) {
            photoCard.setBackgroundColor(Color.TRANSPARENT);
        }
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(Color.TRANSPARENT);
        }
        if (emptyText != null) {
            emptyText.setTextColor(ts.secondaryTextColor);
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ts.bodyTextSize);
            emptyText.setTypeface(ts.isMonospace() ? Typeface.MONOSPACE : Typeface.DEFAULT);
            emptyText.setIncludeFontPadding(false);
        }
    }

    /**
     * source must be a TrackFile or a DBRecord, because anything else fails the cast below. For
     * records, this method may also request uploads of missing attachments.
     */
    private List<PhotoItem> buildItems() {
        List<PhotoItem> list = new ArrayList<PhotoItem>();
        if (source instanceof TrackFile) {
            TrackFile track = (TrackFile) source;
            // A track contributes at most one photo, only when its statistics report one and its
            // event type is 2.
            boolean hasPhoto = track.getStatistics().hasPhoto();
            if (hasPhoto && track.getEventType() == 2) {
                list.add(new PhotoItem(track.getStatistics().getPhotoPath()));
                track.setHasPhoto(false);
            }
        }
        else
        {
            DBRecord dbr = (DBRecord) source;
            // Each entry is a semicolon-separated string: the first field is the file name, and
            // the fourth, if present, is the label. For example, "a.jpg;x;y;Label" is kept as
            // "<transfer dir>/<record number>/a.jpg;Label" when that file exists.
            ArrayList<String> files = dbr.listAttachments(false);
            ArrayList<String> filteredFiles = new ArrayList<String>();

            // Keep only the files that exist locally
            for (int i = 0; i < files.size(); i++)
            {
                String from[] = files.get(i).split(";");
                // Local copies are looked up in a folder named by the record number under the
                // transfer directory.
                String filename = AppConstants.dbXferDir.getPath() + "/" + dbr.getDbRecordNumber() + "/" + from[0] ;
                File file = new File(filename);
                if (file.exists())
                {
                    // Keep the label if the record has one, otherwise just the path
                    if (from.length > 3) {
                        filteredFiles.add(filename + ";" + from[3]);
                    } else {
                        filteredFiles.add(filename);
                    }
                }
            }

            if (filteredFiles.size() > 0)
            {
                for (int i = 0; i < filteredFiles.size(); i++)
                {
                    PhotoItem photoItem;
                    String nextFile = filteredFiles.get(i);
                    if (nextFile.contains(";"))
                    {
                        String labelSplit[] = nextFile.split(";");
                        // A kept entry with an empty label, such as "path;", splits into one part
                        // because split drops trailing empty strings. That entry is left out of
                        // the grid.
                        if (labelSplit.length > 1)
                        {
                            photoItem = new PhotoItem(labelSplit[0], labelSplit[1]);
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        photoItem = new PhotoItem(nextFile);
                    }
                    list.add(photoItem);
                }
            }
            // There are three cases. If some but not all files are present, only the missing
            // entries are requested. If all are present, including when there are no attachments
            // at all, nothing is requested. If none are present, uploadPending is called.
            if (filteredFiles.size() > 0 && filteredFiles.size() < files.size()) {
                // Collect the entries whose files are missing locally
                ArrayList<String> pendingFileList = new ArrayList<String>();
                // Matching is by file name. An entry counts as present if its file name equals a
                // kept file's name.
                for (int i = 0; i < files.size(); i++) {
                    try {
                        boolean exists = false;
                        String fileItem = files.get(i);
                        String thisFile = null;
                        // Each entry's bare file name is compared with each kept file's bare name.
                        // For example, entry "a.jpg;x" matches kept ".../12/a.jpg;Label" through
                        // "a.jpg".
                        for (String s : filteredFiles) {
                            if (s.contains(";")) {
                                String[] split = s.split(";");
                                if (split.length > 0) {
                                    thisFile = split[0].substring(split[0].lastIndexOf("/") + 1);
                                }
                            } else {
                                thisFile = s.substring(s.lastIndexOf("/") + 1);
                            }
                            String entryName = fileItem.split(";")[0];
                            if (entryName.substring(entryName.lastIndexOf("/") + 1).equals(thisFile)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            pendingFileList.add(fileItem);
                        }
                    } catch (Exception ex) {
                        // Do nothing
                    }
                }
                dbr.uploadPendingItems(pendingFileList);
            }
            else if (filteredFiles.size() == files.size())
            {
                // Do nothing
            }
            else
            {
                dbr.uploadPending();
            }
        }
        return list;
    }

    /**
     * Only re-themes and redraws the current list; buildItems is not called, so new attachments
     * appear only when the view is created again.
     */
    public void refresh() {
        applyTheme(getView());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_photo_view_bottomsheet, container, false);
        TextScale.applyTextScale(v);
        try {
            nextButton = (ImageButton) v.findViewById(R.id.bottomsheet_next);

            if (getActivity() instanceof LifeRingMain && ((LifeRingMain) getActivity()).supportsMap())
            {
                v.setBackgroundColor(Color.TRANSPARENT);
                applyTheme(v);
                nextButton.setVisibility(View.GONE);
            }
            else {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() instanceof LifeRingMain) {
                            ((LifeRingMain) getActivity()).showPage(3);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Failures while wiring the next button are only logged, so the grid below is still
            // set up.
            e.printStackTrace();
        }

        if (source != null) {
            // Rebuilt on every view creation, so returning to this page repeats the record upload
            // checks and the track side effects.
            items = buildItems();
            // A track that reports a photo but gave no item, for example because its event type is
            // not 2, sends a file request through the message processor instead.
            if (items.size() == 0 && source instanceof TrackFile) {
                TrackFile track = (TrackFile) source;
                boolean hasPhoto = track.getStatistics().hasPhoto();
                if (hasPhoto) {
                    LifeRingApplication.getInstance().getMessageProcessor().sendFileRequest(track, 'P');
                }
            }
        }

        // The grid and empty text are looked up again in each new view.
        recyclerView = (RecyclerView) v.findViewById(R.id.bottom_sheet_image_recycler_view);
        // Three columns.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager); // set LayoutManager to RecyclerView
        recyclerView.setNestedScrollingEnabled(false);

        emptyText = (TextView) v.findViewById(R.id.bottom_sheet_no_image_text);

        // The same adapter instance is kept across view recreation. The new list and activity are
        // swapped in, and a full redraw is forced because updateItems does not notify.
        if (adapter == null) {
            adapter = new PhotoAdapter(getActivity(), items);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateItems(getActivity(), items);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // An empty list shows the message in place of the grid.
        if (items.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }

        previousButton = (ImageButton) v.findViewById(R.id.bottomsheet_previous);

        if (getActivity() instanceof LifeRingMain && ((LifeRingMain) getActivity()).supportsMap())
        {
            // This call reaches this view's grid and empty text, which are looked up only after
            // the first applyTheme call above.
            applyTheme(v);
            previousButton.setVisibility(View.GONE);
        }
        else {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() instanceof LifeRingMain) {
                        ((LifeRingMain) getActivity()).showPage(1);
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
