package com.lornevex.android.apps.lifering.bottomsheet;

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

        l().i();

        imageView = findViewById(R.id.fullscreen_ImageView);
        String url = getIntent().getExtras().getString("url", "");

        v0.b.a.h.a(this).a(url).a(imageView);
    }
}
