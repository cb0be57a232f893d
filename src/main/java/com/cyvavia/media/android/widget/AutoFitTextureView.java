/*
 * Sizes a TextureView to a chosen width-to-height ratio and transforms its content for the display
 * rotation. setAspectRatio stores the ratio and requests layout. The next onMeasure fits the
 * largest box of that ratio inside the measure spec, then calls the Callback once.
 * configureTransform reads the view's current width and height, so it is meaningful only after
 * layout.
 */
package com.cyvavia.media.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    /**
     * Zero in either ratio field means no ratio, and onMeasure then uses the measure spec sizes as
     * they are.
     */
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;
	/**
	 * This matrix is reused by every configureTransform call, and reset() at its start drops the
	 * previous transform.
	 */
	private Matrix matrix = new Matrix();
	
	protected Callback callback = null;
	
	/**
	 * Set while a new ratio is waiting for a measure pass; onMeasure clears it after firing the
	 * Callback.
	 */
	protected boolean aspectRatioSet = false;

    public interface Callback {
    	
    	public void onSetAspectRatio();
    	
    }
    
    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    // Rotates and scales the preview so that it fills the view for the given display rotation.
    public void configureTransform(int displayRotation, int previewWidth, int previewHeight) {
    	
        matrix.reset();
	
	    int width = this.getWidth();
	    int height = this.getHeight();
	
	    RectF textureRectF = new RectF(0, 0, width, height);
	    // Built with height and width swapped, matching the preview after the quarter turn applied
	    // below.
	    RectF previewRectF = new RectF(0, 0, previewHeight, previewWidth);
	
	    float centerX = textureRectF.centerX();
	    float centerY = textureRectF.centerY();
	
	    if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
	
		    previewRectF.offset(
				    centerX - previewRectF.centerX(),
				    centerY - previewRectF.centerY()
		    );
	
		    matrix.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL);
	
		    // The larger ratio makes the preview cover the whole view: a 1080x1920 view with a
		    // 1920x1080 preview gives max(1920/1080, 1080/1920), about 1.78.
		    float scale = Math.max(
				    (float) height / previewHeight,
				    (float) width / previewWidth
		    );
	
		    matrix.postScale(scale, scale, centerX, centerY);
		    // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by -90 or 90
		    // degrees.
		    matrix.postRotate(90 * (displayRotation - 2), centerX, centerY);
	
	    } else if (displayRotation == Surface.ROTATION_180) {
		    matrix.postRotate(180, centerX, centerY);
	    }
	    this.setTransform(matrix);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
        	
            setMeasuredDimension(width, height);
            
        } else {
        	
            // Fit by width when the spec is relatively taller than the ratio; ratio 3:4 in a
            // 1080x2400 spec gives 1080 < 2400*3/4 = 1800, so the view measures 1080x1440.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
            
        }
        // If no Callback is set yet, aspectRatioSet stays true and the Callback fires on a later
        // measure once one is set.
        if (callback != null) {
        	if (aspectRatioSet) {
        		callback.onSetAspectRatio();
        		aspectRatioSet = false;
        	}
        }
    }

    public void setAspectRatio(int width, int height) {
        // Zero is accepted and turns the ratio off.
        if (width < 0 || height < 0) {
        	
            throw new IllegalArgumentException("Size cannot be negative.");
            
        }
        // An unchanged ratio triggers no new measure, so the Callback is called directly here.
        if (mRatioWidth == width && mRatioHeight == height) {
        	
            if (callback != null) {
            	callback.onSetAspectRatio();
            }
            
        } else {
        	
            mRatioWidth = width;
            mRatioHeight = height;
            aspectRatioSet = true;
            requestLayout();
            
        }
    }

    public void setCallback(Callback callback) {
    	
    	this.callback = callback;
    	
    }
    
}
