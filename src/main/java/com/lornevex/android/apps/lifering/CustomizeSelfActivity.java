/*
 * Lets the user set a profile photo and name before entering the app. The symbol button starts a
 * gallery pick (request 127), whose Uri goes to PhotoActivity (request 104); that result replaces
 * any photo on the own track, shrinking large files first, sending the change and saving the path
 * and size in the config. The enter button, also reached by back, finishes unless the name is
 * still the default while a foreground service runs.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

import app.messages.AppPreferences;
import app.messages.TrackFile;
import app.messages.UpperKey;

public class CustomizeSelfActivity extends BaseActivity implements View.OnClickListener {

	private ViewFlow viewFlow;
	
	/**
	 * Attaches path to the own track as a 'P' file; with no own track, an empty path or a failed
	 * attachFile, nothing is sent or saved.
	 */
	private void applySelectedFile(String path, long length) {
		TrackFile ownTrack = AppPreferences.getOwnTrack();
		// Files over 1536000 in length go to reducePhoto when reduction is enabled; if that throws
		// or yields an empty path, the original path and length are kept.
		if (ownTrack != null && length > 1536000 && LifeRingApplication.getInstance().getConfig().isPhotoReductionEnabled()) {
			String candidate = null;
			
			try {
				File pathFile = ownTrack.reducePhoto(path);	
				candidate = pathFile.getPath();
			} catch (Exception e) {
				// do nothing
			}
			
			if (candidate != null && candidate.length() > 0) {
				path = candidate;
				length = new File(candidate).length();
			}
		}
		
		if (ownTrack != null && path != null && path.length() > 0) {
			if (LifeRingApplication.getInstance().attachFile(ownTrack, path, 'P')) {
				// The config decides between broadcasting by owner and track id and a plain track
				// update.
				if (LifeRingApplication.getInstance().getConfig().isAttachmentBroadcastEnabled()) {
					LifeRingApplication.getInstance().broadcastAttachment(ownTrack.getStatistics().getOwnerId(), 
							                         'P', ownTrack.getTrackId());
				} else {
					LifeRingApplication.getInstance().getUpdateSender().sendTrackUpdate(ownTrack, null, 'P', false, false);
				}
				
				ownTrack.setArchivedFlag(true);
				
				// remember changes	
				LifeRingApplication.getInstance().getConfig().setPhotoFileName(path);
				LifeRingApplication.getInstance().getConfig().setPhotoSize(length);
				LifeRingApplication.getInstance().getConfig().save();
			}	
		}
		
	}
	
	public void pickImage() {
		try {
            Intent intentPick = new Intent(Intent.ACTION_PICK);
            intentPick.setType("image/*");
            // If starting the pick throws, for example when no app handles it, a toast is shown
            // instead.
            startActivityForResult(intentPick,127);
		} catch (Exception e) {
			Toast.makeText(CustomizeSelfActivity.this, getString(R.string.functionality_disabled_ckeckfire), Toast.LENGTH_SHORT).show();
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Results other than RESULT_OK, such as a cancelled pick, are ignored, and a request code
		// other than 104 or 127 does nothing.
		if (resultCode == Activity.RESULT_OK) {
			// Handle successful result
			switch(requestCode) {
			case 104: // cropped photo returned by PhotoActivity
				try {
					String path = data.getStringExtra("path");
					
					if (path != null) {
						if (path.contains("/")) {
							// With a slash present, only the part from the last slash is measured;
							// an over-long name shows a toast and keeps the current photo.
							if (path.substring(path.lastIndexOf("/")).length() > 48) {
								Toast.makeText(CustomizeSelfActivity.this, "File name may not exceed 48 characters",Toast.LENGTH_SHORT).show();
								
								return;
							}
						}
						else {
							if (path.length() > 48) {
								Toast.makeText(CustomizeSelfActivity.this, "File name may not exceed 48 characters",Toast.LENGTH_SHORT).show();
								
								return;
							}
						}
					}
					
					TrackFile ownTrack = AppPreferences.getOwnTrack();
					
	        		// The old photo is cleared first, by a 'P' update with the true flag and an
	        		// emptied stored name and size, so if the new attach then fails the config
	        		// holds no photo.
	        		if (ownTrack != null && ownTrack.getStatistics().hasPhoto()) {
	        			// remove old attached file first
	        			LifeRingApplication.getInstance().setUserStatus(ownTrack, 'P');
	        			LifeRingApplication.getInstance().getUpdateSender().sendTrackUpdate(ownTrack, null, 'P', true, false);
	        			ownTrack.setArchivedFlag(false);
	        			
	        			// remember image changes
	        			LifeRingApplication.getInstance().getConfig().setPhotoFileName("");
	        			LifeRingApplication.getInstance().getConfig().setPhotoSize(0);
	        			LifeRingApplication.getInstance().getConfig().save();
	        		}
	        		
	        		// A missing size extra reads as 0, which keeps the file below the reduction
	        		// threshold in applySelectedFile.
	        		long length = data.getLongExtra("size",0);
	        		
					applySelectedFile(path, length);
										
				} catch (Exception e) {
					// ignore
				}
				
			break;
			case 127: // image picked from the gallery
				try {
					Uri uri = data.getData();
					Intent intent = new Intent(CustomizeSelfActivity.this, PhotoActivity.class);
					
					intent.putExtra("pathUri", uri);
					// The 104 branch reads "path" and "size" from PhotoActivity's result.
					startActivityForResult(intent, 104);
					
				} catch (Exception e) {
					// ignore
				}
				
			break;
			}
		}
	}	

	@Override
	public void onClick(View v) {
		// Any exception thrown while handling a click is swallowed, so a failed action leaves the
		// screen as it is.
		try {
			//Handle user clicks
			if (v.getId() == R.id.symbol) {
				pickImage();
			} else if (v.getId() == com.mimerio.jumble.R.id.title) {
				LifeRingApplication.getInstance().showNameDialog(CustomizeSelfActivity.this);
			}
			else if (v.getId() == R.id.enter_app) {
				// force name be set
				if (LifeRingApplication.getInstance().getConfig().getUserName().getValue().trim().equals((new UpperKey(LifeRingApplication.getInstance().getDefaultUserName())).getValue()) && 
				    LifeRingApplication.getInstance().hasForegroundService()) {
					
					// Reached when the trimmed name equals the default name wrapped in UpperKey
					// and a foreground service is running; the dialog's only button reopens the
					// name dialog and the activity stays open.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setMessage("You must select a user name")
					.setTitle("User Setup")
					.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LifeRingApplication.getInstance().showNameDialog(CustomizeSelfActivity.this);
					   }
					});
					
					DialogStyler.createStyledDialog(builder, this);
					 // force name be set
					return;
				}
				
				finish();
			}
		} catch (Exception ex) {
			// ignore
		}
	}

    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewFlow.onConfigurationChanged(newConfig);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(com.cyvavia.media.android.R.string.app_name);
        
        setContentView(R.layout.customize_self_layout);

        // Set up viewflow
        viewFlow = (ViewFlow) findViewById(R.id.viewflow);
        viewFlow.setAdapter(new ImageItemAdapter(this),0);
        CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);

        Button camera =(Button)findViewById(R.id.symbol);
        camera.setOnClickListener(this);
        Button title =(Button)findViewById(com.mimerio.jumble.R.id.title);
        title.setOnClickListener(this);
        Button enterApp =(Button)findViewById(R.id.enter_app);
        enterApp.setOnClickListener(this);
   }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean processed = false;
    	
        // Back is routed through the enter button's click handler, so it obeys the same name check
        // and returns true; any other key, or a failure finding or clicking the button, returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
    	    try {
		        Button enterApp =(Button)findViewById(R.id.enter_app);  		
		        enterApp.callOnClick();
		        processed = true;
    		} catch (Exception ex) {
    			processed = false;
    		}
        }
        
		return processed;	
    }
    
}
