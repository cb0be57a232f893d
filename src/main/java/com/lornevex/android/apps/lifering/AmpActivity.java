/*
 * A form where the user types or dictates short text, which is then either returned to the calling
 * screen or saved as a local database record. onCreate reads the launch extras to pick a mode
 * (database record, database name, call sign or plain message), then sets the length limit and
 * titles to match. The OK handler checks the text and then either stores a DBRecord through
 * DBLocal.putRecord or returns it as "group_body" with RESULT_OK. When voice control is enabled, a
 * receiver registered between onResume and onPause turns spoken-command broadcasts into
 * start-listening, cancel, confirm or clear. Recognized speech is appended to the field.
 */
package com.lornevex.android.apps.lifering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.DBLocal;

import app.messages.AppPreferences;
import app.messages.DBRecord;

import java.util.ArrayList;

public class AmpActivity extends BaseActivity implements RecognitionListener
{
    

	private static final String logTag = AppConstants.appTag;
    private SpeechRecognizer speechRecognizer = null;
	private Button cancelButton;
	private Button okButton;
	private TextView titleView;
	private TextView subtitleView;
	/**
	 * Text field that every mode edits; read by the OK handler and written by the speech
	 * callbacks.
	 */
	EditText bodyEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
		super.onCreate(savedInstanceState);
	    
	    
		setContentView(R.layout.amp_msg);
		
		bodyEdit = (EditText) findViewById(R.id.amp_msg_body);
		
		// Without the body field the activity returns early, so the buttons are never wired.
		if(bodyEdit == null)
		    return;
		
		// If there are no extras, the mode fields keep their field defaults: every flag false,
		// parentNum null and dbType 0. If extras exist but a key is missing, the getters' defaults
		// apply instead, for example dbType -1 and parentNum "".
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{

		String body = extras.getString("group_body");
		if(body != null)
		{
			Log.d(logTag,String.format(" create amp %s", body));
			bodyEdit.setText(body);
		}
		
		dbMode = extras.getBoolean("db",false);
		parentNum = extras.getString("parentNum", "");
		dbType = extras.getInt("dbType",-1);
		dbNameMode = extras.getBoolean("dbName",false);
		callSignMode = extras.getBoolean("csign",false);

		
		}
		
		InputFilter fa[];
		InputFilter.LengthFilter lengthFilter;
		
		// Limits are 6 characters for a database name and 7 for a call sign; otherwise 800 with
		// long messages enabled, or 100 without. dbNameMode is checked first, so it wins when both
		// flags are set.
		if(dbNameMode) 
		    { 
			fa = new InputFilter[ 1 ];
			lengthFilter = new InputFilter.LengthFilter( 6 );
			fa[0] = lengthFilter;
			this.setTitle("Add DB Name Record");
			bodyEdit.setHint("Add DB Name Record");
		    }
		else if(callSignMode)
		    {
    			fa = new InputFilter[ 1 ];
    			this.setTitle("Call Sign");
    		    bodyEdit.setHint("Add Call Sign Text");
    			lengthFilter = new InputFilter.LengthFilter( 7 );
    			fa[0] = lengthFilter;
		    }
		else 
		    {
		    	fa = new InputFilter[ 1 ];

		        if (LifeRingApplication.getInstance().getConfig().isLongMessageEnabled())
		        {
		        	lengthFilter = new InputFilter.LengthFilter( 800 );
		        }
		        else
		        {
		        	lengthFilter = new InputFilter.LengthFilter( 100 );
		        }

		
		fa[0] = lengthFilter;
		    }
       // setFilters replaces the field's whole filter array with this single length filter.
       bodyEdit.setFilters(fa);
       
       okButton = (Button)findViewById(R.id.ok);
       cancelButton = (Button)findViewById(R.id.cancel);

       okButton.setOnClickListener(buttonListener);
       cancelButton.setOnClickListener(buttonListener);

       if(okButton != null)
            okButton.setText(R.string.text_quick_action_send);
       titleView = (TextView)findViewById(R.id.text_action_title);
       subtitleView = (TextView)findViewById(R.id.text_action_subtitle);


       // The title follows the same precedence as the length limit: database name, then call sign,
       // then the default message title.
       if(titleView != null)
       {
           if(dbNameMode)
               titleView.setText("Name");
           else if(callSignMode)
               titleView.setText("Call Sign");
           else
               titleView.setText(R.string.text_quick_action_title);
       }
       if(subtitleView != null)
       {
           // Only database-name mode gets its own subtitle; call-sign and message modes share the
           // quick-action subtitle.
           String subtitle = dbNameMode ? getString(R.string.type_name_here) : getString(R.string.text_quick_action_subtitle);
           subtitleView.setText(subtitle);
       }

       ThemeStyler.applyTheme(
               this,
               findViewById(R.id.text_action_root),
               findViewById(R.id.text_action_header),
               (ImageView)findViewById(R.id.text_action_icon),
               titleView,
               subtitleView,
               findViewById(R.id.text_action_field_card),
               bodyEdit,
               okButton,
               cancelButton);

	    // The recognizer exists only in this case, and this activity receives its callbacks. The
	    // activity title set here overwrites any title chosen earlier for the name or call-sign
	    // modes.
	    if( LifeRingApplication.getInstance().isVoiceControlEnabled() ) {
	    	speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		    speechRecognizer.setRecognitionListener(this);

		    if(bodyEdit != null)
		        bodyEdit.setSelected(false);
			this.setTitle("Speak 'Start Text' to begin or 'Delete Text' to remove");
		}
		}
		catch(Exception e)
		{
			
		}
		
	}
	
	/**
	 * These action strings must match the ones compared in speechReceiver.onReceive, or the
	 * broadcast is never delivered or is ignored.
	 */
	private IntentFilter createFilter()
	{
	    IntentFilter filter = new IntentFilter();

	    filter.addAction("start text");
	    filter.addAction("cancel");
	    filter.addAction("okay");
	    filter.addAction("delete text");
	    
	    return filter;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	    // The flag is usually already false here because onPause unregistered first; calling
	    // unregisterReceiver twice would throw IllegalArgumentException.
	    if(receiverRegistered)
	    {
	        unregisterReceiver(speechReceiver);
	        receiverRegistered = false;
	    }
	    // stopListening and destroy are wrapped separately, so a failure in the first still lets
	    // the recognizer be destroyed.
	    if( LifeRingApplication.getInstance().isVoiceControlEnabled() )
	    {
	    	try{
	    		speechRecognizer.stopListening();
	    	}catch(Exception e){}
	    	try{
	    		speechRecognizer.destroy();
	    	}catch(Exception e){}
	    }
	}
	
	/**
	 * Launch options read from extras in onCreate and used by the OK handler.
	 */
	boolean dbMode;
	String parentNum;
	int dbType;
	boolean dbNameMode;
	boolean callSignMode;
	/**
	 * True only between registerReceiver in onResume and the first unregister, which keeps the
	 * receiver from being unregistered twice.
	 */
	private boolean receiverRegistered = false;
	
	// Listeners
	
	final View.OnClickListener buttonListener = new View.OnClickListener()
	{
		// Only cancel and OK reach finish(); a validation failure returns early and keeps the form
		// open with its text. Any other view id returns without finishing.
		public void onClick(View view)
		{
			switch(view.getId())
			{
				case R.id.cancel: 
					Intent retintent = new Intent();
					setResult(RESULT_CANCELED, retintent);
					break;
					
				case R.id.ok:
				{
					
					boolean isDBMode = dbMode;
					
					// Length is measured after trimming, so a field with only spaces counts as
					// empty.
					int len = bodyEdit.getText().toString().trim().length();
					
					// In database mode text is required. Plain-message mode lets empty text
					// through and returns "" as the result.
					if(isDBMode)
					{
						if(len > 0)
						{
							String full = bodyEdit.getText().toString().trim();
							// The pattern matches any text containing a character other than an
							// ASCII letter, digit or space. For example, "Help 2" passes, while
							// "Help!" is rejected unless the encoding mode is EXTENDED.
							if(full.matches("^.*[^a-zA-Z0-9 ].*$") && LifeRingApplication.getInstance().getEncodingMode() != AppConstants.EncodingMode.EXTENDED )
							{
								Toast lToast = Toast.makeText(AmpActivity.this, R.string.alphanumeric_only,Toast.LENGTH_SHORT);
	                            lToast.show();
	                            return;
							}
							
							
							AppConstants.ServiceType dbServiceType;
							
							// dbType is compared against ServiceType ordinals. Any other value,
							// including the -1 default, falls through to YYP.
							if(dbType == AppConstants.ServiceType.FIXEDPT.ordinal())
								dbServiceType = AppConstants.ServiceType.FIXEDPT;
							else
								if(dbType == AppConstants.ServiceType.REPORTS.ordinal())
									dbServiceType = AppConstants.ServiceType.REPORTS;
								else
									dbServiceType = AppConstants.ServiceType.YYP;
							
							DBRecord newRecord = new DBRecord(dbServiceType);
							// Name mode stores record type 11 and other database entries type 10.
							// parentNum links the record to its parent.
							if(dbNameMode)
								newRecord.setRecordType( 11 );
							else
								newRecord.setRecordType( 10 );
							newRecord.setParentNum(parentNum);
							newRecord.setText(bodyEdit.getText().toString().trim());
							// Owner id and display name both come from the current user in
							// AppPreferences.
							newRecord.setOwnerId(AppPreferences.getInstance().getCurrentUser().getId());
							// the sheet shows a note's author by name, as the report overlay's child records carry it
							newRecord.setName(AppPreferences.getInstance().getCurrentUser().getName().getValue());
      
							DBLocal.putRecord(newRecord, true, true);
						}
						else
						{
							  Toast lToast = Toast.makeText(AmpActivity.this, "Please enter text",Toast.LENGTH_SHORT);
                              lToast.show();
                              return;
						}
					}
					else
					{
						// Plain-message mode applies the same character check, but only to
						// non-empty text.
						if(len > 0)
						{
							String full = bodyEdit.getText().toString().trim();
							if(full.matches("^.*[^a-zA-Z0-9 ].*$") && LifeRingApplication.getInstance().getEncodingMode() != AppConstants.EncodingMode.EXTENDED )
							{
								Toast lToast = Toast.makeText(AmpActivity.this, "Alphanumeric characters only",Toast.LENGTH_SHORT);
	                            lToast.show();
	                            return;
							}
						}
						
						Intent intent = new Intent();
						intent.putExtra("group_body", bodyEdit.getText().toString().trim());
						
						// The csign extra tells the caller that the returned text is a call sign,
						// not a message body.
						if(callSignMode)
							intent.putExtra("csign", true);
						
						setResult(RESULT_OK, intent);
					}
					
					break;
				}

				default:
					return;
			}
			// Reached after cancel, after a database save, or after the OK result is set.
			finish();
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
	    // With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered to this
	    // receiver.
	    registerReceiver(speechReceiver,createFilter(), Context.RECEIVER_NOT_EXPORTED);
	    receiverRegistered = true;
	    
	}

	@Override
	protected void onPause()
	{
	    // Unregistered before super.onPause so no voice command acts on a paused form.
	    if(receiverRegistered)
	    {
	        unregisterReceiver(speechReceiver);
	        receiverRegistered = false;
	    }
		super.onPause();
	}
	
	/**
	 * Maps each spoken-command action to one form operation; its actions are exactly those added
	 * in createFilter.
	 */
	final BroadcastReceiver speechReceiver = new BroadcastReceiver()
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String action = intent.getAction();

        if("start text".equals(action))
        {
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // A plain recognize-speech intent is used; results arrive in onResults through this
            // activity's RecognitionListener.
            speechRecognizer.startListening(speechIntent);
        }
        else if("cancel".equals(action))
        {
            Intent retintent = new Intent();
            AmpActivity.this.setResult(RESULT_CANCELED, retintent);
            finish();
        }
        else if("okay".equals(action))
        {
        	// Confirming by voice goes through the button listener, so it gets the same
        	// validation, result and finish as tapping OK.
        	buttonListener.onClick(okButton);
        }
        else if("delete text".equals(action))
        {
        	bodyEdit.setText("");
        }
    }
};

/**
 * The callbacks below that have empty bodies do nothing, but RecognitionListener requires them.
 */
public void onReadyForSpeech(Bundle params) {
}

public void onBeginningOfSpeech() {
}

public void onRmsChanged(float rmsdB) {

}

public void onBufferReceived(byte[] buffer) {

}

public void onEndOfSpeech() {
}

/**
 * Listening is not restarted here; another "start text" broadcast is needed.
 */
public void onError(int error) {
	Toast.makeText(this, "Error capturing speech. Speak 'Start Text' to retry", Toast.LENGTH_SHORT).show();
}

/**
 * Only the first candidate is used and it is appended with a trailing space, so "hello" then
 * "world" gives "hello world ". Appended text still passes through the length filter set in
 * onCreate. A null or empty list changes nothing.
 */
public void onResults(Bundle results) {
    ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    
    if(list != null && list.size() > 0)
	{
        String msgStr = list.get(0);
        
        if(msgStr != null && msgStr.length() > 0)
		{
	        bodyEdit.append(msgStr + " ");
		}
        else
		{
        	Toast.makeText(this, "Error capturing speech. Speak 'Start Text' to retry", Toast.LENGTH_SHORT).show();
        }
    }
}

public void onPartialResults(Bundle partialResults) {

}

public void onEvent(int eventType, Bundle params) {

}
}
