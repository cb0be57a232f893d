/*
 * Full-screen activity that hides the action bar and uses Glide to load the image at the "url"
 * intent extra, which defaults to an empty string, into its ImageView.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import com.bumptech.glide.Glide;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class FullScreenImageView extends AppCompatActivity {
    ImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image_view);

        getSupportActionBar().hide();

        imageView = findViewById(R.id.fullscreen_ImageView);
        String url = getIntent().getExtras().getString("url", "");

        Glide.with(this).load(url).into(imageView);
    }
}
