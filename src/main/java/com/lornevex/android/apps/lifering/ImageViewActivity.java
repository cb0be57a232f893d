/*
 * Shows one image file, named by the "path" intent extra, scaled to fit its ImageView through
 * Glide. onCreate finishes at once when the extra is absent or empty. Any throwable raised while
 * releasing an old bitmap or starting the load goes to handleImageTooLarge, which reports, logs
 * and closes the screen. recycleImage and releaseImageView both detach the image and background
 * from the view, then request garbage collection with short sleeps on the calling thread.
 */
package com.lornevex.android.apps.lifering;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;

import app.messages.UserLog;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

public class ImageViewActivity extends BaseActivity { 
    Bitmap bitmap;
    private ImageView imageView;
    
	/**
	 * With runGC false this requests one collection and blocks 175 ms; true adds a second
	 * collection and 100 ms more, 275 ms in all. Any exception, including an interrupted sleep, is
	 * swallowed.
	 */
	public void recycleImage(boolean runGC) {
		try {
			imageView.setImageBitmap(null);
			imageView.setBackgroundDrawable(null);
			System.gc();
			Thread.sleep(175);
			if (runGC) {
				System.gc();
				Thread.sleep(100);
			}
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Like recycleImage(true) but with no sleep after the second collection. onCreate calls it
	 * only when the view already holds a bitmap.
	 */
	public void releaseImageView() {
    	try {
			imageView.setImageBitmap(null);
			imageView.setBackgroundDrawable(null);
			System.gc();
			Thread.sleep(175);
			System.gc();
    	}
    	catch (Exception e) {
    	}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);
		imageView = (ImageView)findViewById(R.id.image_view);
		Bundle extras = getIntent().getExtras();
		String path = "";
		// A missing bundle, a null or empty path, or an exception while reading it each finish the
		// activity, and the return keeps the rest of setup from running with no file.
		if (extras != null) {
			try {
				path = extras.getString("path");
				if (path == null || path.length() <= 0) {
					finish();
					return;
				}
			} 
			catch (Exception e) {
				finish();
				return;
			}
		} else {
			finish();
			return;
		}
		if (imageView != null) {
			try {
				if (imageView != null && imageView.getDrawable() != null && 
						((BitmapDrawable)imageView.getDrawable()).getBitmap() != null) {
					releaseImageView();
				}
				File file = new File (path);
				// Glide loads the file asynchronously, so only failures thrown while the request
				// is built and started reach the catch below.
				DrawableRequestBuilder<File> req = Glide.with(this).load(file); 
				req.fitCenter();
				req.into(imageView);
			}
			catch (Throwable e) {
				handleImageTooLarge();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (bitmap != null) {
			bitmap = null;
		}
		imageView.setImageBitmap(null);
		imageView = null;
		super.onDestroy();
		System.gc();
	}
	
	// Private class that extends GestureDetector.SimpleOnGestureListener
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			recycleImage(true);
			finish();
			return false;
		}
	}
	
	public ImageViewActivity() {
		// The detector is built but never attached to a view.
		new GestureDetector( new DoubleTapListener());
	}
	
	/**
	 * The message and log entry come first, then the calling thread is blocked 500 ms before the
	 * activity finishes.
	 */
	public void handleImageTooLarge() {
		LifeRingApplication.getInstance().showMessage("Image too large to process", Toast.LENGTH_LONG, 
				'N', "ImageViewActivity::oncreate", true);
		LifeRingApplication.getInstance().getDataManager().logEvent('N',
				AppConstants.appTag, "Image too large to process", UserLog.DEFAULT_LEVEL);
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
		finish();
	}
}
