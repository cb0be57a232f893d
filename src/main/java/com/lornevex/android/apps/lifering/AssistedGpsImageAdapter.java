/*
 * Supplies the ten assisted-GPS tutorial pictures to a paging view as a BaseAdapter, with one
 * fixed drawable id per position. getView inflates the image_item row only when no recycled view
 * is passed in, and keeps the row's ImageView in a holder stored as the view's tag. It then asks
 * Glide to show the position's drawable on that ImageView.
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

public class AssistedGpsImageAdapter extends BaseAdapter {

    /**
     * Array order is page order, and getCount returns this length, so adding an id adds a page.
     */
    private static final int[] assistedGpsImages =
            {R.drawable.assisted_gps_1,
                    R.drawable.assisted_gps_2,
                    R.drawable.assisted_gps_3,
                    R.drawable.assisted_gps_4,
                    R.drawable.assisted_gps_5,
                    R.drawable.assisted_gps_6,
                    R.drawable.assisted_gps_7,
                    R.drawable.assisted_gps_8,
                    R.drawable.assisted_gps_9,
                    R.drawable.assisted_gps_10};

    private LayoutInflater inflater;
    private Context context;

    private static class ViewHolder {
        public ImageView imageView;
    }

    public AssistedGpsImageAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    private ViewHolder createHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.imageView = (ImageView) v.findViewById(R.id.imgView);
        return holder;
    }

    @Override
    public int getCount() {
        return assistedGpsImages.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is just the boxed position, so callers get no drawable id from it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is tagged on. Otherwise the tag set at first inflation is reused, which skips
        // another findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_item, null);

            holder = createHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The drawable is given as the request's placeholder rather than as the load source, and
        // into() binds the request to this row's ImageView. The position must be in 0..9, or the
        // array index throws.
        DrawableRequestBuilder<String> r = Glide.with(context).load("");
        r.placeholder(assistedGpsImages[position]);
        r.into(holder.imageView);
        return convertView;
    }
}
