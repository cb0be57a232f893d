/*
 * Shows a record's extra attachments as a three-column grid in a bottom sheet, with previous and
 * next buttons that switch pages on a LifeRingMain activity. onCreateView builds the list from the
 * host through loadMediaItems. An attachment is kept when its file exists under the record's
 * folder in AppConstants.dbXferDir or its name is in the file transfer queue. Attachments that are
 * not kept are passed back to the record through uploadFixed. View references are kept in fields
 * and cleared in onDestroyView, so the next onCreateView looks them up again from the new layout.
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

public class MediaFragment extends Fragment{
	RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	MediaAdapter adapter;
	ImageButton previousButton;
	ImageButton nextButton;
	List<MediaItem> items = new ArrayList<MediaItem>();
	/**
	 * Either a TrackFile or a DBRecord; when null, onCreateView loads nothing and the empty-state
	 * text is shown.
	 */
	Object host=null;
	TextView emptyText;
	

	// constructors
	public MediaFragment() {
		LifeRingApplication.getInstance();
		items = new ArrayList<MediaItem>();
	}

	public MediaFragment(Object source) {
		LifeRingApplication.getInstance();
		items = new ArrayList<MediaItem>();
		host=source;
	}

	public static MediaFragment newInstance(Object source) {
		return new MediaFragment(source);
	}

	/**
	 * Backgrounds are set to transparent so the sheet behind shows through; only the empty-state
	 * text takes the theme's color, size and font.
	 */
	private void applyTheme(View root) {
		if (root == null || getActivity() == null) return;
		ThemeSettings theme = ThemeSettings.getInstance(getActivity());
		root.setBackgroundColor(Color.TRANSPARENT);
		View content = root.findViewById(R.id.bottom_sheet_media_card);
		if (content != null) content.setBackgroundColor(Color.TRANSPARENT);
		if (recyclerView != null) recyclerView.setBackgroundColor(Color.TRANSPARENT);
		if (emptyText != null) {
			emptyText.setTextColor(theme.textColor);
			emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.textSize);
			emptyText.setTypeface(theme.useMonospaceFont() ? Typeface.MONOSPACE : Typeface.DEFAULT);
			emptyText.setIncludeFontPadding(false);
		}
	}

	/**
	 * Reapplies the theme and redraws the current items without reloading them from the host.
	 */
	public void refresh() {
		applyTheme(getView());
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only the DBRecord branch produces items. A TrackFile host returns an empty list.
	 */
	private List<MediaItem> loadMediaItems() {
		List<MediaItem> loaded = new ArrayList<MediaItem>();
		if(host instanceof TrackFile){
			TrackFile trackFile = (TrackFile)host;
		}else{
			DBRecord dbRecord = (DBRecord)host;

			ArrayList<String> otherAttachments = dbRecord.listOtherAttachments(false);
			ArrayList<String> otherPending = new ArrayList<String>();

			for(int i=0; i<otherAttachments.size(); ++i){
				String tokens[] = otherAttachments.get(i).split(";");

				// The first ';' field of an attachment entry is its file name, resolved as
				// <dbXferDir>/<record number>/<name>.
				String fullPath = AppConstants.dbXferDir.getPath()+"/"+dbRecord.getDbRecordNumber()+"/"+tokens[0];

				// keep files that exist locally or are still downloading
				if((new File(fullPath)).exists() || LifeRingApplication.getInstance().getFileTransferQueue().containsFile(tokens[0])){
					// A fifth field is carried along after ';' and parsed below as the amp value.
					// For example "clip.mp4;a;b;c;37" becomes ".../clip.mp4;37" and then
					// MediaItem(path, 37).
					if(tokens.length > 4){
						otherPending.add(fullPath+";"+tokens[4]);
					}else{ 
						otherPending.add(fullPath);
					}
				}
			}

			if(otherPending.size()>0){
				for(int i=0; i<otherPending.size(); ++i){
					String cachedKey = otherPending.get(i);
					if(cachedKey.contains(";")){
						String[] parts = cachedKey.split(";");
						if(parts.length > 1){
							try{
								String name=parts[0];
								int amp=Integer.parseInt(parts[1]);
								loaded.add(new MediaItem(name, amp));
							}catch(NumberFormatException e){
								e.printStackTrace();
								loaded.add(new MediaItem(parts[0]));
							}
						}
					}else{
						loaded.add(new MediaItem(cachedKey));
					}
				}
			}

			// Three cases: some but not all attachments kept sends the unmatched ones to
			// uploadFixed; equal counts, including both lists empty, does nothing; otherwise none
			// were kept and the whole list is sent.
			if(otherPending.size()>0 && otherPending.size()<otherAttachments.size()){
				// we have a partial list of otherPending...
				ArrayList<String> newList = new ArrayList<String>();

				for(int i=0; i<otherAttachments.size(); ++i){
					String fileNameOnly = null;
					try{
						String item=otherAttachments.get(i);
						boolean found = false;

						if(item.contains(";")){
							String[] parts = item.split(";");
							// now see if the file is actively loading
							if(parts.length > 0 && LifeRingApplication.getInstance().getFileTransferQueue().containsFile(parts[0])){
								found = true;
							}
						}

						if(!found){
							for(int j=0; j<otherPending.size(); ++j){
								String pendingEntry = otherPending.get(j);

								if(pendingEntry.contains(";")){
									String[] pendingParts = pendingEntry.split(";");
									if(pendingParts.length > 1) {
										// Strips the directory from the kept full path so it can
										// be compared with the bare file name in the attachment
										// entry.
										fileNameOnly=pendingParts[0].substring(pendingParts[0].lastIndexOf("/") + 1);
									}
								}else{
									fileNameOnly=pendingEntry.substring(pendingEntry.lastIndexOf("/") + 1);
								}
								// An attachment counts as found when its first field equals this
								// kept file name, or when the kept file name is in the transfer
								// queue.
								if (fileNameOnly != null && (item.split(";")[0].equals(fileNameOnly) || LifeRingApplication.getInstance().getFileTransferQueue().containsFile(fileNameOnly))){
									found = true;
									break;
								}
							}
						}

						if(!found){
							newList.add(item);
						}
					}catch(Exception ee){
						// safe net
					}
				}

				dbRecord.uploadFixed(newList);

			}else if(otherPending.size() == otherAttachments.size()){
				// we have a full list of media items, they're all visible -> nothing to do.
			}else{
				// Reached only when no attachment was kept but some exist, so every entry goes to
				// uploadFixed.
				dbRecord.uploadFixed(otherAttachments);
			}
		}
		return loaded;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View root = inflater.inflate(R.layout.fragment_media_view_bottomsheet, container, false);
        TextScale.applyTextScale(root);
		try{
			// On a map-capable main activity the next button is hidden. A TrackFile host, or a
			// DBRecord whose type is not REPORTS, also hides it; only the remaining case links it
			// to page 4.
			if (getActivity() instanceof LifeRingMain && ((LifeRingMain) getActivity()).supportsMap()) {
				root.setBackgroundColor(Color.TRANSPARENT);
				applyTheme(root);
				ImageButton nextButton = (ImageButton) root.findViewById(R.id.bottomsheet_next);
				nextButton.setVisibility(View.GONE);
			}else if(host != null && (host instanceof TrackFile || (host instanceof DBRecord && !((DBRecord) host).getType().equals(AppConstants.ServiceType.REPORTS.name())))){
				ImageButton nextButton = (ImageButton) root.findViewById(R.id.bottomsheet_next);
				nextButton.setVisibility(View.GONE);
			}else{
				if (nextButton == null) {
					nextButton = (ImageButton) root.findViewById(R.id.bottomsheet_next);
				}
				nextButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getActivity() instanceof LifeRingMain) {
							((LifeRingMain)getActivity()).showPage(4);
						}
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Items are reloaded on every view creation, so attachment changes show up when the sheet
		// is rebuilt.
		if(host != null)items = loadMediaItems();
        
        // These lookups run only while the fields are null. onDestroyView nulls them, so each new
        // layout gets its own grid and adapter.
        if(layoutManager == null)layoutManager = new GridLayoutManager(getActivity(), 3);
        if (recyclerView == null) {
            recyclerView = (RecyclerView) root.findViewById(R.id.bottom_sheet_image_recycler_view);
            recyclerView.setHasFixedSize(false);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setNestedScrollingEnabled(false);
        }
        if (emptyText == null) {
            emptyText = (TextView) root.findViewById(R.id.bottom_sheet_no_media_text);
        }

        if(adapter == null){
        	adapter = new MediaAdapter(getActivity(), items);
        	recyclerView.setAdapter(adapter);
        }else{
        	// A reused adapter is handed the freshly loaded list before it is told to redraw.
        	adapter.updateItems(getActivity(),items);
        	adapter.notifyDataSetChanged();
        }
        

		// An empty list hides the grid and shows the empty-state text.
		if(items.size() == 0){
			recyclerView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		}else{
			recyclerView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}
		
		if (previousButton == null) {
			previousButton = (ImageButton) root.findViewById(R.id.bottomsheet_previous);
		}
		// The previous button is hidden on a map-capable main activity; otherwise it switches the
		// activity to page 2.
		if (getActivity() instanceof LifeRingMain && ((LifeRingMain) getActivity()).supportsMap()) {
			applyTheme(root);
			previousButton.setVisibility(View.GONE);
		} else {
			previousButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() instanceof LifeRingMain) {
						((LifeRingMain) getActivity()).showPage(2);
					}
				}
			});
		}
        
        return root;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing these is required because onCreateView only looks up views for null fields.
		// Stale references would point into the destroyed layout.
		recyclerView = null;
		layoutManager = null;
		adapter = null;
		emptyText = null;
		previousButton = null;
		nextButton = null;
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
