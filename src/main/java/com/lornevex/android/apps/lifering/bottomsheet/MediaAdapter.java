/*
 * Binds MediaItem entries into themed card tiles for a RecyclerView, showing either a caption or a
 * Glide-loaded image for each item. Each bound holder gets the item's path and type, which its
 * click handler later uses to open the media. updateItems swaps the list and context without
 * notifying the view, so the caller must trigger a redraw itself.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.ThemeSettings;
import com.lornevex.android.apps.lifering.groupdistress.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaViewHolder> {

    private List<MediaItem> items;
    private Context context;

    public MediaAdapter(Context context, List<MediaItem> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Converts dp to pixels with the current context's display density; at density 2.0, 8 dp
     * becomes 16 px.
     */
    private float dpToPx(float dp) {
        float density = this.context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public void updateItems(Context context, List<MediaItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        // Theme colours and the corner radius are read on every bind, so a theme change shows once
        // tiles are rebound.
        ThemeSettings ts = ThemeSettings.from(context);
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        CardView cardView = holder.cardView;
        if (cardView != null) {
            cardView.setCardBackgroundColor(ts.cardColor);
            holder.cardView.setCardElevation(0f);
            holder.cardView.setRadius(dpToPx(ts.cornerRadius));
        }
        holder.caption.setTextColor(ts.secondaryTextColor);
        // A caption hides the image slot and no caption shows it, so each tile shows exactly one
        // of the two.
        if (items.get(position).getCaption() != null) {
            holder.caption.setText(items.get(position).getCaption());
            holder.imageView.setVisibility(View.GONE);
            holder.caption.setVisibility(View.VISIBLE);
        } else {
            holder.caption.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
        }

        DrawableTypeRequest<?> req = null;

        // Type 16 loads the file at the item's path as its own thumbnail, and type 18 loads a
        // fixed drawable. Any other type starts no image load.
        if (items.get(position).getType() == 16)
        {
            // Load the media itself as the thumbnail
            req = Glide.with(context).load(items.get(position).getPath());
            req.into(holder.imageView);
        }
        else if (items.get(position).getType() == 18)
        {
            // Generic file icon
            req = Glide.with(context).load(R.drawable.detail);
            if (req != null) {
                req.into(holder.imageView);
            }
        }

        // MediaViewHolder.onClick reads these two fields, so they are set for every position,
        // including ones that load no image.
        holder.path = items.get(position).getPath();
        holder.type = items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_bottomsheet_item, null);
        // The holder is given the adapter's context rather than the parent's, and it starts
        // activities from that context.
        return new MediaViewHolder(context, view);
    }
}
