/*
 * Builds the help and feedback screen: onCreate wires the clickable rows to onClick, gives the log
 * preference a LogChoiceInput and loads an optional logo. onClick opens the video tutorials, shows
 * the terms asset or the patents string in a dialog, or starts a background log export.
 * LogChoiceInput lists log types and, on a pick, formats the user log at the matching level and
 * shows it full screen with a copy action.
 */
package com.lornevex.android.apps.lifering.helpAndFeedback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.DialogStyler;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.CollectLogTask;
import com.yarolegovich.mp.MaterialChoicePreference;

import java.io.File;
import java.util.Scanner;

import app.messages.UserLog;

public class HelpAndFeedbackActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Fetched once when the activity object is constructed; the log dialog and the toolbar title
     * both read through it.
     */
    LifeRingApplication app = LifeRingApplication.getInstance();
     
	public class LogChoiceInput implements com.yarolegovich.mp.d.f 
	{				
		@Override
		public void a(final String key, CharSequence title,
				CharSequence[] options, final CharSequence[] usernames,
				com.yarolegovich.mp.d.f.b<String> callback) 
		{			
			// Each option becomes one row in the picker, and the row position, not its text, later
			// picks the log level, so the options must stay in the order the switch below expects.
			ArrayAdapter<CharSequence> aa = new ArrayAdapter<CharSequence>(HelpAndFeedbackActivity.this, 
					android.R.layout.simple_list_item_1, options);
			
			com.yarolegovich.lovelydialog.b choiceDialog = new com.yarolegovich.lovelydialog.b(HelpAndFeedbackActivity.this);
			choiceDialog.f(R.color.primaryColor);
			choiceDialog.d(R.string.choose_log_type);
			choiceDialog.c(R.drawable.ic_map_marker_white);
			
			choiceDialog.a(aa, new com.yarolegovich.lovelydialog.b.c<CharSequence>()
						{
							@Override
							public void a(int position, CharSequence item)
							{							
								try
								{
									String info = "";								
									UserLog userLogMgr = null;
									
									// Position maps to level: 0 to LEVEL_THREE, 1 to LEVEL_ONE, 2
									// to LEVEL_TWO, 3 to DEFAULT_LEVEL. Any other position leaves
									// info empty, so the placeholder text is shown.
									switch (position)
									{
										case 0: userLogMgr = app.getDataManager();
											info = userLogMgr.formatEntries(true, UserLog.LEVEL_THREE);												  
											break;
										case 1: userLogMgr = app.getDataManager();
												info = userLogMgr.formatEntries(true, UserLog.LEVEL_ONE);
										break;
										case 2: userLogMgr = app.getDataManager();
												info = userLogMgr.formatEntries(true, UserLog.LEVEL_TWO);	
										break;
										case 3: 												
										{											
											userLogMgr = app.getDataManager();
											info = userLogMgr.formatEntries(true, UserLog.DEFAULT_LEVEL);
										}
										break;
									}
									
									// An empty result is replaced by a placeholder so the dialog
									// never opens blank; Copy All then copies the placeholder as
									// well.
									final String logText = info.equals("") ? "Nothing to Display" : info; 									
									// The text view sits in a scroll view so long logs can scroll
									// inside the fullscreen dialog, and it is selectable so parts
									// can be copied by hand.
									ScrollView sv = new ScrollView(HelpAndFeedbackActivity.this);
									TextView tv = new TextView(HelpAndFeedbackActivity.this);
									sv.addView(tv);
									tv.setText(logText);
									tv.setPadding(20, 20, 20, 20);
									tv.setTextSize(10);
									tv.setTextIsSelectable(true);
									DialogStyler.show(new AlertDialog.Builder(HelpAndFeedbackActivity.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
													.setView(sv)
									                .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
									                    public void onClick(DialogInterface dialog, int id) {
									                        dialog.cancel();
									                        return;
									                    }
									                })
								                   .setNeutralButton("Copy All", new DialogInterface.OnClickListener() {
										                    public void onClick(DialogInterface dialog, int id) {
								                        
								                        	// logText is final because this listener captures it
								                        	// after the method returns.
								                        	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
												            ClipData clip = ClipData.newPlainText("Log", logText);
												            clipboard.setPrimaryClip(clip);
												            
												            Toast.makeText(HelpAndFeedbackActivity.this, "Log copied to clipboard",Toast.LENGTH_SHORT).show();
								                        }
										     		}), HelpAndFeedbackActivity.this);
								}
								catch(Exception ex)
								{};
							}
			 		});
							 
            choiceDialog.d();
		}  
	}
	
	@Override
	public void onClick(View v)
	{	
		Intent intent = null;
		
		// Dispatches on the clicked view's id; an id without a case here does nothing.
		switch(v.getId())
		{			
			case R.id.helpandfbvideotutorials:
				intent =  new Intent(this, VideoTutorialsActivity.class);
				startActivity(intent);
				break;
				
			case R.id.helpandfbterms:								
				
				// Reads the terms asset line by line, adding back the newline that nextLine
				// strips, and shows the whole text in one fullscreen dialog.
				StringBuffer buf = new StringBuffer();
				Scanner scanner = null;
				try
				{
					scanner = new Scanner(HelpAndFeedbackActivity.this.getAssets().open("agisEULA.txt"));  				            
					while (scanner.hasNext())
					{
					   buf.append(scanner.nextLine() + "\n");
					}
					
					DialogStyler.show(new AlertDialog.Builder(HelpAndFeedbackActivity.this, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
			        .setMessage(buf)
			        .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			            }
			        }), this);
				}
				catch(Exception e)
				{}
				finally
				{
					// Closes the scanner, and with it the asset stream, whether reading succeeded
					// or threw; a failed open leaves scanner null.
					if (scanner != null)
						scanner.close();
				}
				
				
				break;
			case R.id.helpandfbpatents:
				DialogStyler.show(new AlertDialog.Builder(HelpAndFeedbackActivity.this).setTitle("Patents").setMessage(getResources().getString(R.string.splash_info))
		        .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        }), this);
			
				break;	
				
			case R.id.helpandfbcrashreport:
				exportLogs();
				break;
		}
		
	}
	
	/**
	 * Runs CollectLogTask on the logs directory behind a progress dialog the user cannot dismiss:
	 * it is shown in onPreExecute, its message follows the first string of each progress update,
	 * and it is dismissed in onPostExecute.
	 */
	private void exportLogs() {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setCancelable(false);
		
		CollectLogTask lt = new CollectLogTask(this) {
			@Override
			protected void onPostExecute(File logFile) {
				pd.dismiss();
				
				// A null result ends the export silently once the dialog closes; otherwise the
				// toast names the saved file's path.
				if (logFile != null)
					Toast.makeText(appContext, String.format("Log files saved in %s.", logFile.toString()), Toast.LENGTH_LONG).show();
			}
			
			@Override
			protected void onProgressUpdate(String... progress) {
				pd.setMessage(progress[0]);
			}
			
			@Override
			protected void onPreExecute() {
				pd.show();
			}
		};
		
		lt.execute(new File[] { AppConstants.logsDir });
	}

	    @Override
	    protected void onCreate(Bundle before)
	    {			        	 		
	        super.onCreate(before);
	               
	        // The layout must contain every id looked up below; findViewById returns null for a
	        // missing one and the following calls would throw.
	        setContentView(R.layout.help_feedback_preference);
	        	        
	        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
	        // The title is wrapped in a white font tag and parsed as HTML so the toolbar shows it
	        // in white.
	        toolbar.setTitle( Html.fromHtml("<font color='#ffffff'>" + 
	        							 app.getResources().getString(R.string.help_and_feedback) + "</font>"));
	        
	        setSupportActionBar(toolbar);
	        		
			// The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
			// activity.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
	        
	        findViewById(R.id.helpandfbvideotutorials).setOnClickListener(this);
	        findViewById(R.id.helpandfbterms).setOnClickListener(this);
	        findViewById(R.id.helpandfbpatents).setOnClickListener(this);
	        findViewById(R.id.helpandfbacknowledge).setOnClickListener(this);
	        findViewById(R.id.helpandfbcrashreport).setOnClickListener(this);
	        
	        MaterialChoicePreference mcp =  (MaterialChoicePreference)findViewById(R.id.helpandfblogs);
	        mcp.setUserInputModule(new LogChoiceInput());	 
	        ImageView logo = (ImageView)findViewById(R.id.preference_logo);
	        // An optional logo.png in the SD card directory replaces the layout's logo; if the
	        // file is absent or createFromPath returns null, the default image stays.
	        File f = new File(AppConstants.sdCardDir, "logo.png");
	        if(f.exists()){
	            Drawable d = Drawable.createFromPath(f.getPath());
	            if(d != null)
	                logo.setImageDrawable(d);
	        }
	    }
	    	
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Only the home (up) item is consumed here; every other item goes to the superclass.
			switch (item.getItemId()) {
				case android.R.id.home:
					this.finish();
					return true;
			}
			return super.onOptionsItemSelected(item);
		}
		
		  @Override
		public void onSaveInstanceState(Bundle outState) {
		    super.onSaveInstanceState(outState);
		}
}
