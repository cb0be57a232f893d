package com.lornevex.android.apps.lifering.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the last picture CameraPreview took. CameraPreview writes the scaled, rotated picture
 * into imageView while this screen is open.
 */
public class CameraActivity extends Activity {

    public static ImageView imageView;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        imageView = new ImageView( this );
        imageView.setAdjustViewBounds( true );
        setContentView( imageView );
    }

    @Override
    protected void onDestroy( ) {
        // Only the view this screen made is dropped, so a newer screen keeps its own.
        if( imageView != null && imageView.getContext( ) == this ) {
            imageView = null;
        }
        super.onDestroy( );
    }
}
