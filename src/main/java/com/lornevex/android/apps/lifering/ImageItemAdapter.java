/*
 * Shows a fixed list of drawable images in an adapter-backed view, one row per entry in IMAGE_RES.
 * getView inflates image_item once for each recycled row and keeps its ImageView in a ViewHolder
 * stored as the view's tag. It then gives Glide the drawable for that position as the placeholder
 * for that ImageView. Both the item and its id are just the position.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lornevex.android.apps.lifering.groupdistress.R;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

public class ImageItemAdapter extends BaseAdapter {
    /**
     * The array length sets getCount, and position indexes into it directly, so adding a drawable
     * here adds a row.
     */
    private static final int[] IMAGE_RES = {R.drawable.custom_1, R.drawable.custom_2};

    private LayoutInflater inflater;

    Context context;

    private static class ViewHolder {
        public ImageView imageView;
    }

    public ImageItemAdapter(Context context) {
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) view.findViewById(R.id.imgView);
        return holder;
    }

    @Override
    public int getCount() {
        return IMAGE_RES.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the drawable resource id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // check if the view already exists
        // if so, no need to inflate and findViewById again!
        if (convertView == null) {

            // Inflate the custom layout/view
            convertView = inflater.inflate(R.layout.image_item, null);

            // Initialize a new ViewHolder instance
            viewHolder = createViewHolder(convertView);

            // Set the tag for the convertView
            convertView.setTag(viewHolder);
        } else {
            // A recycled view was tagged when it was first inflated, so the cast holds while only
            // this adapter supplies convertView.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        DrawableRequestBuilder<String> request = Glide.with(context).load("");
        // position lies in 0..getCount()-1, so IMAGE_RES[position] stays in range.
        request.placeholder(IMAGE_RES[position]);
        request.into(viewHolder.imageView);

        return convertView;
    }
}
