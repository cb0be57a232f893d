/*
 * Binds PhotoItem entries into themed card tiles for the photo grid. Each tile shows the item's
 * label if it has one, otherwise the image Glide loads from its path. The path is stored on the
 * holder for the full-screen viewer. updateItems replaces the list and context without notifying
 * the view, so callers follow it with notifyDataSetChanged, as the fragment does.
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

public class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder> {

    private List<PhotoItem> items;
    private Context context;

    public PhotoAdapter(Context context, List<PhotoItem> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Converts dp to pixels with the current context's density: 12 dp at density 3.0 gives 36 px.
     */
    private float dpToPx(float dp) {
        float density = this.context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    public void updateItems(Context context, List<PhotoItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        ThemeSettings ts = ThemeSettings.from(context);
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        CardView cardView = holder.cardView;
        if (cardView != null) {
            cardView.setCardBackgroundColor(ts.cardColor);
            holder.cardView.setCardElevation(0f);
            holder.cardView.setRadius(dpToPx(ts.cornerRadius));
        }
        holder.caption.setTextColor(ts.secondaryTextColor);
        // A label replaces the image, so a labelled photo shows text only.
        if (items.get(position).getLabel() != null) {
            holder.caption.setText(items.get(position).getLabel());
            holder.imageView.setVisibility(View.GONE);
            holder.caption.setVisibility(View.VISIBLE);
        } else {
            holder.caption.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
        }
        // The image is requested for every item, even when a label hides the image view.
        DrawableTypeRequest<?> request = Glide.with(context).load(items.get(position).getPath());
        request.into(holder.imageView);
        // The holder's click opens holder.url, so it is set on every bind to keep recycled holders
        // pointing at their current item.
        holder.url = items.get(position).getPath();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_bottomsheet_item, null);
        return new PhotoViewHolder(context, view);
    }
}
