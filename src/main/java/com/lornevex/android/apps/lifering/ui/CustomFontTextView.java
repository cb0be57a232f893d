/*
 * A text view that applies a bundled asset font in each constructor.
 */
package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {
    public CustomFontTextView(Context context) {
        super(context);
        applyCustomFont();
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyCustomFont();
    }

    private void applyCustomFont() {
        // In the layout editor preview the asset is not loaded and the default typeface stays.
        if (isInEditMode()) {
            return;
        }
        // A new Typeface is read from assets for every instance.
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlackOpsOne_Regular.ttf");
        setTypeface(customFont);
    }
}
