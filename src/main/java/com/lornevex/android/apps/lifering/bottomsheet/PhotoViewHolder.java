/*
 * Holds one photo tile's views. A tap opens the full-screen image activity with the tile's stored
 * path as the "url" extra. The adapter sets url on each bind; before that it is empty.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context context;
    public ImageView imageView;
    public CardView cardView;
    public TextView caption;
    public String url;

    public PhotoViewHolder(Context context, View v) {
        super(v);
        this.context = context;
        v.setOnClickListener(this);
        cardView = (CardView) v.findViewById(R.id.card_view);
        imageView = (ImageView) v.findViewById(R.id.country_photo);
        url = "";
        caption = (TextView) v.findViewById(R.id.caption);
    }

    @Override
    public void onClick(View v) {
        // The activity is started from the context the adapter passed in, which the fragment
        // supplies as its activity.
        Intent intent = new Intent(context, FullScreenImageView.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }
}
