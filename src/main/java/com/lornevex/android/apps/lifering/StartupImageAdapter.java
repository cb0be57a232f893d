/*
 * Feeds the six startup pictures to a paging view, with one fixed drawable id per position.
 * getView inflates image_item only when no recycled view is given and keeps the row's ImageView in
 * a tagged holder. It then asks Glide to show the position's drawable as the request placeholder.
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

public class StartupImageAdapter extends BaseAdapter {
    /**
     * Array order is page order and its length is getCount, so pages run from 0 to 5.
     */
    private static final int[] startupImages =
            {R.drawable.startup_1,
                    R.drawable.startup_2,
                    R.drawable.startup_3,
                    R.drawable.startup_4,
                    R.drawable.startup_5,
                    R.drawable.startup_6};

    private LayoutInflater inflater;
    private Context context;

    private static class ViewHolder {
        public ImageView imageView;
    }

    public StartupImageAdapter(Context context) {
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
        return startupImages.length;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId both return the position itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_item, null);

            holder = createHolder(convertView);

            convertView.setTag(holder);
        } else {
            // Recycled rows carry the holder set at inflation, so this cast relies on every row
            // having come from this adapter.
            holder = (ViewHolder) convertView.getTag();
        }

        DrawableRequestBuilder<String> r = Glide.with(context).load("");
        r.placeholder(startupImages[position]);
        r.into(holder.imageView);
        return convertView;
    }
}
