/*
 * An edit-text preference whose dialog can be suppressed: an optional interceptor is asked first
 * on each click, and the handset name and number keys never open the editor.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class CustomEditTextPreference extends EditTextPreference {

    private EditTextClickInterceptor clickInterceptor;

	public CustomEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

    public void setClickInterceptor(EditTextClickInterceptor listener) {
        clickInterceptor = listener;
    }
    
    @Override
    protected void onClick() {
    	if (clickInterceptor != null) {
    		// A true return from the interceptor consumes the click, so the key check and the
    		// dialog are both skipped.
    		if (clickInterceptor.intercept(this)) {
    			return;
    		}
    	}
    	String key = getKey();
    	// should not be able to change these
        if ("handset_name".equals(key) || "handset_number".equals(key)) {
        	return;
        }
    	super.onClick();
    }
    
    public interface EditTextClickInterceptor {
    	
    	public boolean intercept(CustomEditTextPreference preference);
    	
    }
}
