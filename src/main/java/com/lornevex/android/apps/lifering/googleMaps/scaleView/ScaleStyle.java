package com.lornevex.android.apps.lifering.googleMaps.scaleView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;

import com.lornevex.android.apps.lifering.R;

/**
 * A read only class used to specify the characteristics of a
 * scale widget
 */
class ScaleStyle
{
    // expected max length of scale
    final int maxLength;
    final int color;
    final float textSize;
    final float strokeWidth;

    ScaleStyle(final Context context, final AttributeSet attributeSet) {
    	// Converts dp to px. For example, density 2 gives maxLength 200 px, default text 24 px and
    	// default stroke 3 px.
    	final float density = context.getResources().getDisplayMetrics().density;

    	// 100 dp for the maximum width
    	maxLength = (int) (100 * density);
    	
    	final TypedArray attributes = context.getTheme().obtainStyledAttributes(
    			attributeSet,
    			R.styleable.MapScaleView,
    			0, 0);

        // The final fields are assigned inside try, and recycle runs even if a lookup throws.
        try {
            // The indices are positions in the R.styleable.MapScaleView array and must match its
            // order: 0 color, 1 stroke width, 2 text size.
            color = attributes.getColor(0, Color.parseColor("#333333"));
            textSize = attributes.getDimension(2, 12 * density);
            strokeWidth = attributes.getDimension(1, 1.5f * density);
        }
        finally {
        	// The system maintains a cache of TypedArrays, 
        	//  so when you're done with the object you should call recycle (), 
        	//  so that it can be reused later by the system on new requests.
            attributes.recycle();
        }
    }
}
