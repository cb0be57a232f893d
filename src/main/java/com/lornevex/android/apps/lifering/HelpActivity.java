/*
 * Shows the help text passed in the launching intent's "text" extra in the help body view; with no
 * extras, or a missing or empty text, the layout's own content stays.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.groupdistress.R;

public class HelpActivity 
extends BaseActivity
{

	final private static String TAG = AppConstants.appTag; 
	
	TextView bodyView;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        setContentView(R.layout.help);
        bodyView = (TextView)findViewById(R.id.helpBody);
        
        Bundle intentArgs = getIntent().getExtras();
        if (intentArgs != null)
        {
        	try
        	{
        	String bodyText = intentArgs.getString("text");
        	if (bodyView != null && bodyText != null && bodyText.length() > 0)
        		bodyView.setText(bodyText);

        	} catch (Exception e)
        	{
        		// An exception while reading the extra replaces the body with a fixed error
        		// message.
        		bodyView.setText("Help Text Definition File Error");
        	}
        }
    }
 
}
