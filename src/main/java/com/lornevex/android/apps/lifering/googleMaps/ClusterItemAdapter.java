/*
 * Fills each row of a cluster list from a MapItem, reusing inflated rows through a ViewHolder kept
 * as the view's tag. Rows with a title and TrackFile data get their colours and their message and
 * video buttons from the track's state. Those buttons open a MailBoxActivity2 or play the track's
 * video, then call a() on the dialog passed in. Untitled DBRecord rows show only the record's
 * name. Each row's icon gets a green stroke background while its item is selected, using one
 * drawable built on first use.
 */
package com.lornevex.android.apps.lifering.googleMaps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;
import com.lornevex.android.apps.lifering.MailBoxActivity2;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.ui.AutofitTextView;
import com.lornevex.android.apps.lifering.ui.CircleButton;
import com.yarolegovich.lovelydialog.b;

import java.util.List;

import app.messages.DBRecord;
import app.messages.TrackFile;

public class ClusterItemAdapter extends ArrayAdapter<MapItem>{
    Activity activity;
    List<MapItem> items;

    b dialog;
    /**
     * The super call gets no list, so getCount and getItem read the items field set here; the list
     * is kept by reference, so later changes to it show on the next redraw.
     */
    public ClusterItemAdapter(Activity context, List<MapItem> items, b dialog) {
        super(context, 0);
        this.activity = context;
        this.items = items;
        this.dialog = dialog;
    }

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups; an id missing
     * from item_cluster_item leaves its field null.
     */
    private static final class ViewHolder {
        AutofitTextView nameView;
        CircleButton iconButton;
        CircleButton messageButton;
        CircleButton videoButton;
        RelativeLayout background;

        public ViewHolder(View v) {
            this.nameView = (AutofitTextView)v.findViewById(R.id.item_cluster_name);
            this.iconButton = (CircleButton)v.findViewById(R.id.item_cluser_icon);
            this.messageButton = (CircleButton)v.findViewById(R.id.item_cluster_message);
            this.videoButton = (CircleButton)v.findViewById(R.id.item_cluster_video);
            this.background = (RelativeLayout)v.findViewById(R.id.item_cluster_background);
        }
    }

    /**
     * Built once by getStrokeDrawable, then set as the background of every selected icon.
     */
    private GradientDrawable strokeDrawable;

    /**
     * Multiplies dp by the screen density and rounds; at density 1.5, 2 dp gives 3 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Creates a transparent rectangle with a 2 dp light green border on the first call; later
     * calls return that same instance.
     */
    private GradientDrawable getStrokeDrawable() {
        if (strokeDrawable == null) {
            strokeDrawable = new GradientDrawable();
            strokeDrawable.setShape(GradientDrawable.RECTANGLE);
            strokeDrawable.setColor(Color.TRANSPARENT);
            strokeDrawable.setStroke(dpToPx(2), getContext().getResources().getColor(android.R.color.holo_green_light));
        }
        return strokeDrawable;
    }

    /**
     * The background is set on every bind, so a recycled button loses the stroke once its new item
     * is null or not selected.
     */
    private void applyHighlight(CircleButton btn, MapItem item) {
        if (item != null && item.isSelected()) {
            btn.setBackground(getStrokeDrawable());
        } else {
            btn.setBackground(null);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for an index at or past the end of the list instead of throwing.
     */
    @Override
    public MapItem getItem(int id){
        return (items != null) & (items.size() > id) ? items.get(id) : null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A new row is inflated without attaching it to parent, since the list attaches it; a
        // recycled row gets its holder back from the tag.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_cluster_item, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // Rows are recycled, so each branch below resets the style, colours and button visibility
        // that an earlier item may have set.
        holder.nameView.setTypeface(null, Typeface.NORMAL);
        final MapItem item = getItem(position);
        // The title must be non-null; an empty title sends the row to the DBRecord branch.
        if (!item.title.equals("")) {
            holder.nameView.setText(item.title);

            if (item.data instanceof TrackFile) {
                final TrackFile track = (TrackFile) item.data;

                if(track.hasPhoto()) {
                    holder.messageButton.setVisibility(View.VISIBLE);
                    holder.videoButton.setVisibility(View.VISIBLE);
                }
                else{
                    holder.messageButton.setVisibility(View.GONE);
                    holder.videoButton.setVisibility(View.GONE);
                }

                // A verified track gets a dark red background with white text; any other track
                // gets a transparent background with black text.
                if(track.isVerified())
                {
                    holder.background.setBackgroundColor(getContext().getResources().getColor(android.R.color.holo_red_dark));
                    holder.nameView.setTextColor(getContext().getResources().getColor(android.R.color.white));
                }
                else{
                    holder.background.setBackgroundColor(Color.TRANSPARENT);
                    holder.nameView.setTextColor(getContext().getResources().getColor(android.R.color.black));
                }

                // The track-state check here and the video check below set each button's
                // visibility again after the photo check, so they decide what finally shows.
                if (track.isFirstTrack() && !track.isPaused()) {
                    holder.messageButton.setVisibility(View.VISIBLE);
                    // Listeners are set anew on each bind so they capture this row's track, not
                    // the track a recycled row showed before.
                    holder.messageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Intent i = new Intent(activity,
                                    MailBoxActivity2.class);
                            // Opens the mailbox with type 3 plus the name of the track's route and
                            // its origin value as extras, then calls a() on the dialog.
                            i.putExtra("type", 3);
                            i.putExtra("name", track.getRoute().getName());
                            i.putExtra("fromNumber", track.getOrigin().getValue());
                            activity.startActivity(i);
                            dialog.a();
                        }
                    });
                } else {
                    holder.messageButton.setVisibility(View.GONE);
                }
                if (item.hasVideo()) {
                    holder.videoButton.setVisibility(View.VISIBLE);
                    holder.videoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Plays the track's video on the main screen and logs a "VIEW STREAM"
                            // event.
                            if (activity instanceof LifeRingMain) ((LifeRingMain) activity).playVideo(track);
                            dialog.a();
                            LifeRingApplication.getInstance().getEventLog().logEvent("VIEW STREAM");
                        }
                    });
                } else {
                    holder.videoButton.setVisibility(View.GONE);
                }
            } else {
                holder.nameView.setTextColor(getContext().getResources().getColor(android.R.color.black));
                holder.background.setBackgroundColor(Color.TRANSPARENT);
                holder.messageButton.setVisibility(View.GONE);
                holder.videoButton.setVisibility(View.GONE);
            }
        } else if (item.data instanceof DBRecord) { // untitled item: show the record's name
            final DBRecord dbRecord = (DBRecord)item.data;
            holder.nameView.setText(dbRecord.getName());
            holder.nameView.setTextColor(getContext().getResources().getColor(android.R.color.black));
            holder.background.setBackgroundColor(Color.TRANSPARENT);
            holder.messageButton.setVisibility(View.GONE);
            holder.videoButton.setVisibility(View.GONE);
        }
        // The icon and its highlight are set for titled and untitled rows alike.
        holder.iconButton.setImageDrawable(item.icon);
        applyHighlight(holder.iconButton, item);
        return view;
    }
}
