/*
 * Accepts an edit to a text field only when the whole resulting text parses as an integer within
 * the bounds given at construction.
 */
package com.lornevex.android.apps.lifering.util;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {
    
    private int min, max;
    
    public RangeInputFilter(final int min, final int max) {
        this.min = min;
        this.max = max;
    }

    private boolean inRange(final int a, final int b, final int c) {
        // The bounds may be given in either order: with a=1 and b=10, 7 passes and 11 fails, and
        // a=10, b=1 behaves the same.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

	@Override
	public CharSequence filter(final CharSequence source, final int start,
			final int end, final Spanned dest, final int dstart,
			final int dend) {
		try {
            // Replace the edited part of the destination with the new text
            String newVal = dest.subSequence(0, dstart).toString() + source
                    + dest.subSequence(dend, dest.length());
           
            int input = Integer.parseInt(newVal);
            if (inRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }
        // Returning an empty string rejects the edit. This includes text that is not a number,
        // such as an emptied field or a lone minus sign.
        return "";
	}
}
