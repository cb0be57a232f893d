/*
 * Holds one media tile's views and opens its media when the tile is tapped. The adapter fills path
 * and type on each bind, and onClick picks a handler by type. Types 15 and 16 start the app's
 * video activity with the path, type 18 hands the file to a viewer app, and other types do
 * nothing. Any failure is logged and shown in a toast that includes the path.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.helpAndFeedback.JavaVideoActivity;

import java.io.File;

public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context context;
    public ImageView imageView;
    public CardView cardView;
    public TextView caption;
    public String path;
    public int type;

    public MediaViewHolder(Context context, View v) {
        super(v);
        this.context = context;
        v.setOnClickListener(this);
        cardView = v.findViewById(R.id.card_view);
        imageView = v.findViewById(R.id.country_photo);
        // Until the first bind the path is empty and the type is 0, so a tap before binding
        // matches no branch.
        path = "";
        caption = v.findViewById(R.id.caption);
        type = 0;
    }

    @Override
    public void onClick(View v) {
        try {
            if (type == 15 || type == 16) {
                Intent intent = new Intent(LifeRingApplication.getInstance(), JavaVideoActivity.class);
                intent.putExtra("filename", path);
                intent.putExtra("tutorial", false);
                context.startActivity(intent);
            } else if (type == 18) {
                File file = new File(path);
                // The extension is the text after the last dot. A name with no dot gives
                // lastIndexOf -1, so the whole name is used, and "notes" stays "notes".
                String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
                // A content URI of the app's file provider, with a read grant, so the viewer app
                // may open it.
                Uri uri = FileProvider.getUriForFile(context, "com.lornevex.android.apps.lifering.groupdistress.fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(extension));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
        } catch (Exception ex) {
            // This catches any failure, such as no app to handle the intent or a file outside the
            // provider's configured roots, so a tap never throws out of the handler.
            ex.printStackTrace();
            Toast.makeText(context, context.getString(R.string.error_opening_media) + "\n" + path,
                Toast.LENGTH_SHORT).show();
        }
    }
}
