/*
 * A list preference whose click may be consumed by an optional interceptor before the selection
 * dialog opens, and which does not take its starting value from stored settings.
 */
package com.lornevex.android.apps.lifering;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListPreference extends ListPreference {

	private ListClickInterceptor clickInterceptor;
	
	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public void setClickInterceptor(ListClickInterceptor listener) {
        clickInterceptor = listener;
    }
	
    @Override
    protected void onClick() {
    	if (clickInterceptor != null) {
    		if (clickInterceptor.intercept(this)) {
    			return;
    		}
    	}
    	super.onClick();
    }
    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // Don't allow restoring anything from the config
        if (!restore) {
        	// super is not called, so neither branch sets the current value; a false restore only
        	// records the given default.
        	setDefaultValue(defaultValue);
        }
    }
    
    public interface ListClickInterceptor {
    	
    	public boolean intercept(CustomListPreference preference);
    	
    }

}
