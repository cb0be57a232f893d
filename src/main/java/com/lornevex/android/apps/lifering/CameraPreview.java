/*
 * Shows the camera preview and shares its surface with the application object, which holds the one
 * MediaRecorder. Creating the surface points that recorder's preview at it, making a recorder
 * first if none exists. Every surface change starts a new VideoStreamTask. Destroying the surface
 * releases the recorder and clears it, so the next creation starts fresh.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lornevex.android.apps.lifering.util.Logger2;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private LifeRingApplication app = LifeRingApplication.getInstance();

	public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        app.setSurfaceHolder(getHolder());
        app.getSurfaceHolder().addCallback(this);
        // Push-buffer surfaces are the type the camera and MediaRecorder preview write into.
        app.getSurfaceHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
	    	new VideoStreamTask().execute();
		} catch (Exception e) {
    		Logger2.error("CameraPreview",
    			"Exception surfaceChanged: " + e.getMessage());
		}
    }

	public void surfaceCreated(SurfaceHolder holder) {
    	try {
    		if (app.getMediaRecorder()==null) {
    			app.setMediaRecorder(new MediaRecorder());
    		}
			app.getMediaRecorder().setPreviewDisplay(holder.getSurface());
		} catch (Exception e) {
			// On failure the recorder is released and cleared, so no half-set recorder is left
			// behind.
			app.getMediaRecorder().release();
			app.setMediaRecorder(null);
		}
    }

	public void surfaceDestroyed(SurfaceHolder holder) {
    	try {
			app.getMediaRecorder().release();
			app.setMediaRecorder(null);
		} catch (Exception e) {
			// Clears the reference even when release throws.
			app.setMediaRecorder(null);
		}
    }
}
