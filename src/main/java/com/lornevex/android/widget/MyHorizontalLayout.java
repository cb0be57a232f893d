/*
 * Horizontal strip of square thumbnails. addImage skips paths already shown, records the path,
 * decodes a downsampled bitmap at imageSize and appends an ImageView whose click broadcasts the
 * thumbnail's index. clearImages removes every view and path, so indices restart at 0.
 * setImageSize must come before addImage, since imageSize sizes both the decode and the view.
 */
package com.lornevex.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.util.ArrayList;

public class MyHorizontalLayout extends LinearLayout {
	ArrayList<String> paths = new ArrayList<String>();
	ArrayList<ImageView> views = new ArrayList<ImageView>();
	Context context;
	int imageSize;
	
	public MyHorizontalLayout(Context context) {
		super(context);
		this.context = context;
	}
	
	public MyHorizontalLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	/**
	 * Factor from the shorter side: a 4000×3000 file with a 200×200 request gives round(3000/200)
	 * = 15; an image within the request on both sides keeps 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		
		final int height = options.outHeight;
		final int width = options.outWidth;
		
		if (height > reqHeight || width > reqWidth) {
		// Scale by the ratio of the shorter side to its requested size.
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		
		return inSampleSize;
	}
	
	public Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		// This pass only reads outWidth and outHeight into options, so the size is known before
		// any pixels are loaded.
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = (android.os.Build.VERSION.SDK_INT  < android.os.Build.VERSION_CODES.KITKAT) ? Bitmap.Config.ALPHA_8 : Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		BitmapFactory.decodeFile(pathName, options);
		
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = (android.os.Build.VERSION.SDK_INT  < android.os.Build.VERSION_CODES.KITKAT) ? Bitmap.Config.ALPHA_8 : Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(pathName, options);
	}
	
	public ImageView createImageView(final int index) {
		Bitmap bitmap = null;
		// An index past the end of paths leaves bitmap null and yields an empty view of the same
		// size.
		if (index < paths.size()) {
			String pathName = paths.get(index);
			bitmap = decodeSampledBitmap(pathName, imageSize, imageSize);
		}
		
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new LayoutParams(imageSize, imageSize));
		imageView.setScaleType(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
		
		if (android.os.Build.VERSION.SDK_INT  < android.os.Build.VERSION_CODES.KITKAT) {
			imageView.setImageBitmap(bitmap);
		} else {		
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
					
			bitmapDrawable.setAlpha(255);
		
			imageView.setImageDrawable(bitmapDrawable);
		}
		
		imageView.setPadding(5, 0, 5, 0);
		// index is captured when the view is built, so the broadcast carries the position the path
		// had in paths then.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                LifeRingApplication
                        .getInstance()
                        .sendBroadcast(
                                new Intent(
                                        "com.lornevex.android.private.ACTION_DB_GALLERY_TAP")
                                        .putExtra("index", index));
			}
		});
		
		return imageView;
	}
	
	public void clearImages() {
		try {
			for (ImageView imageView : views) {
				// Each view has its own try, so one failure does not stop the rest from being
				// removed.
				try {
					imageView.setImageBitmap(null);
					imageView.setBackgroundDrawable(null);
					removeView(imageView);
				} catch (Exception e) {
					
				}
			}
			
			views.clear();
			paths.clear();
		} catch (Exception e) {
			
		}		
	}
	
	public void addImage(final String pathString) {
		try {
			// Read before the add, so index equals the new path's position in paths.
			final int index = paths.size();
			boolean doAdd = true;		
			
			if (paths.contains(pathString)) {
				doAdd = false;
			}
			
			if (doAdd) {
				paths.add(pathString);
				
				ImageView imageView = createImageView(index);
				
				addView(imageView);
	        	
	        	if (imageView != null)
	        		views.add(imageView);
			}
		} catch (Exception e) {
			
		}
	}
	
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}
	
	/**
	 * Padding is horizontal only, so each thumbnail's height is imageSize.
	 */
	public int getViewHeight() {
		return imageSize;
	}
}
