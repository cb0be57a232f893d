/*
 * Shows the startup screen and waits until the app configuration is ready, which the code reports
 * as SD card status, before opening the main activity. broadcastSdStatus announces readiness with
 * a private broadcast, and sdReceiver reacts to it. SD_YES launches LifeRingMain and stops the
 * timers, while SD_NO shows a mount prompt whose OK button leads, through a DIALOG broadcast, to a
 * timed warning dialog. Three self-repeating Handler timers do the rest: one notes when the
 * warning dialog first shows, one re-checks until 35 seconds pass, and one finishes the activity
 * once finishing is set.
 */
package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.Toast;

import app.messages.LocationInit;
import app.messages.NetInfoBook;
import app.messages.ServerDefinitionStore;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.io.File;

public class StartupActivity extends BaseActivity implements Runnable {

	AlertDialog.Builder alertBuilder;
	
	LifeRingApplication application;
	AlertDialog warningDialog;
	AlertDialog sdDialog;
	/**
	 * Set once startup should end, by a launch, the Exit button or the 35-second timeout;
	 * finishIfReady reads it.
	 */
	private boolean finishing;
	/**
	 * Time at which the warning dialog was first seen showing; checkSdCard measures its 35-second
	 * limit from here.
	 */
	private long warningStartTime;
	private boolean warningShown;
	private boolean sdMounted;
	/**
	 * finishIfReady requires this as well as finishing, and it is set only after the receiver and
	 * timers are in place.
	 */
	private boolean startupDone;
	private String tag;
	
	public BroadcastReceiver sdReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
					
			String action = intent.getAction();
			if("com.lornevex.android.private.SD_YES".equals(action)){
				// The finishing guard makes repeated SD_YES broadcasts launch LifeRingMain only
				// once; request code 125 is matched in onActivityResult to close this screen when
				// the main activity returns.
				if(!finishing){
					startActivityForResult(new Intent(StartupActivity.this,LifeRingMain.class),125);
					cancelTimers();
					finishing = true;
				}	
			}else
			if("com.lornevex.android.private.SD_NO".equals(action)){
				showSdMissingDialog();
			}else
			if("com.lornevex.android.private.DIALOG".equals(action)){
				showSdWarningDialog();
			}
		}
	};
	
	private void checkSdCard() {
		File widgetsDir = new File(AppConstants.sdCardDir,"");
		
		// All checks stop 35 seconds after warningStartTime; with the WARNINGS timer ticking every
		// 4000 ms, the cut-off is noticed within about 4 seconds.
		boolean keepWaiting = (System.currentTimeMillis()-warningStartTime)<35000L;
		
		// Creating the directory with mkdirs counts as mounted too; once true, sdMounted stays
		// true until updateWarningState or onDestroy clears it.
		if(keepWaiting && (widgetsDir.exists() || widgetsDir.mkdirs())){
			sdMounted = true;
		}

		if(keepWaiting && sdMounted){
			if(warningDialog != null){
				warningDialog.dismiss();
			}
			// Re-runs the readiness check, which sends SD_YES or SD_NO to sdReceiver again.
			broadcastSdStatus();
		}else if(!keepWaiting){
			if(warningDialog != null){
				warningDialog.dismiss();
			}
			// On timeout only the flag is set; the CHANNEL timer then calls finishIfReady and
			// closes the screen within about 2 seconds.
			finishing = true;
		}
	}

	/**
	 * The receiver handles exactly these three actions, so any new action must be added both here
	 * and in onReceive.
	 */
	public static IntentFilter buildActionFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lornevex.android.private.SD_YES");
		intentFilter.addAction("com.lornevex.android.private.SD_NO");
		intentFilter.addAction("com.lornevex.android.private.DIALOG");
		return intentFilter;
	}
	
	/**
	 * Resets the current network info book, installs a fresh one and initialises whatever
	 * setNetInfoBook returns, then empties the channel entries, ignoring any failure there.
	 */
	private void clearSession() {
		NetInfoBook book = LifeRingApplication.getInstance().getNetInfoBook();
		if(book!=null && book.count()>0){
			book.reset();
		}

		NetInfoBook newbook = new NetInfoBook();
		NetInfoBook rbook = LifeRingApplication.getInstance().setNetInfoBook(newbook);
		if(rbook != null){
			rbook.init();
		}

		try{
			LifeRingApplication.getInstance().getChannelConfig().getEntries().clear();
		}catch (Exception ex){}
	}

	private void showSdMissingDialog() {
		alertBuilder.setCancelable(false);
		alertBuilder.setMessage("Please mount SD card.");
		alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(sdDialog != null){
					sdDialog.dismiss();
				}
				// OK does not recheck by itself; it sends DIALOG, and the receiver answers by
				// building the timed warning dialog.
				sendBroadcast(new Intent("com.lornevex.android.private.DIALOG"));
			}});
		alertBuilder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(sdDialog != null){
					sdDialog.dismiss();
				}
				// Exit only sets the flag; the CHANNEL timer performs the actual finish.
				finishing = true;
			}});
		alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returns false for HOME and true for every other key, so the dialog consumes all
				// keys except HOME.
				if(keyCode == KeyEvent.KEYCODE_HOME){
					return false;
				}else{
					return keyCode != KeyEvent.KEYCODE_HOME;
				}
			}});
		sdDialog = DialogStyler.showStyledDialog(alertBuilder, this);
	}

	private void showSdWarningDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage("Please mount SD card.  LifeRing will close in 30 seconds if not mounted.");
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_HOME){
					return false;
				}else{
					return keyCode != KeyEvent.KEYCODE_HOME;
				}
			}});
		// The result is kept so updateWarningState can detect when the dialog is showing and
		// checkSdCard can dismiss it.
		warningDialog = DialogStyler.createStyledDialog(dialogBuilder, this);
	}

	final Handler timerHandler = new Handler(new Handler.Callback() {
		
		public boolean handleMessage(Message msg) {
			long next = 0l;

			boolean resend = false;
			switch(msg.what){
			case WIDGETS_TIMER_MSG_ID:{
				next = WIDGETS_TIMER_SECONDS;
				updateWarningState();
				resend = true;
			} break;
			case CHANNEL_TIMER_MSG_ID:{
				next = CHANNEL_TIMER_SECONDS;
				finishIfReady();
				resend = true;
			} break;
			case WARNINGS_TIMER_MSG_ID:{
				next = WARNINGS_TIMER_SECONDS;
				onWarningTimeout();
				resend = true;
			} break;
			}

			// Each handled message re-posts itself with its own delay, so all three timers repeat
			// until cancelTimers or onDestroy removes them; an unknown what returns false and is
			// not re-posted.
			if(resend && next>=1000l){
				timerHandler.sendEmptyMessageDelayed(msg.what, next);
			}

			return resend;
		}
	});

	private void scheduleTimers(){
		timerHandler.sendEmptyMessageDelayed(WIDGETS_TIMER_MSG_ID, WIDGETS_TIMER_SECONDS);
		timerHandler.sendEmptyMessageDelayed(CHANNEL_TIMER_MSG_ID, CHANNEL_TIMER_SECONDS);
		timerHandler.sendEmptyMessageDelayed(WARNINGS_TIMER_MSG_ID, WARNINGS_TIMER_SECONDS);
	}

	private void cancelTimers(){
		if(timerHandler.hasMessages(WIDGETS_TIMER_MSG_ID)){
			timerHandler.removeMessages(WIDGETS_TIMER_MSG_ID);
		}
		if(timerHandler.hasMessages(CHANNEL_TIMER_MSG_ID)){
			timerHandler.removeMessages(CHANNEL_TIMER_MSG_ID);
		}
		if(timerHandler.hasMessages(WARNINGS_TIMER_MSG_ID)){
			timerHandler.removeMessages(WARNINGS_TIMER_MSG_ID);
		}
	}

	/**
	 * Starts the 35-second window the first time the warning dialog is seen showing; later ticks
	 * leave the start time alone because warningShown is then true.
	 */
	void updateWarningState() {
		if(warningDialog != null && warningDialog.isShowing()){
			if(!warningShown){
				sdMounted = false;
				warningStartTime = System.currentTimeMillis();
				warningShown = true;
			}

		}

	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED has no break and falls into RESULT_OK, so request 125 finishes this
		// activity for either result; other result codes do nothing.
		switch (resultCode) {
		case Activity.RESULT_CANCELED: {
		}
		case Activity.RESULT_OK: {
			switch (requestCode) {
			case 125: {
				finish();
			}
			}
		}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		finishing = false;
		warningShown = false;
		sdMounted = false;
		if(!warningShown){
			application = LifeRingApplication.getInstance();
			tag = StartupActivity.class.getSimpleName();
			setContentView(R.layout.startup);
			if (application != null) {
				application.registerContext(tag, application);

				alertBuilder = new AlertDialog.Builder(this);
				// The receiver is registered before broadcastSdStatus sends its first SD_YES or
				// SD_NO; the timers started here are cleared in cancelTimers or onDestroy.
				registerReceiver(sdReceiver, buildActionFilter());
				scheduleTimers();
				broadcastSdStatus();
				startupDone = true;
			} else {
				Toast.makeText(this, "Start up error.  LifeRing must close",Toast.LENGTH_LONG).show();
				try{Thread.sleep(1500);}catch(Exception ex){}
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		try{
			// unregisterReceiver throws if the receiver was never registered, as when application
			// was null in onCreate, and that exception is ignored.
			unregisterReceiver(sdReceiver);
		}catch(Exception ex){}

		if(timerHandler.hasMessages(WIDGETS_TIMER_MSG_ID)){
			timerHandler.removeMessages(WIDGETS_TIMER_MSG_ID);
		}

		if(timerHandler.hasMessages(CHANNEL_TIMER_MSG_ID)){
			timerHandler.removeMessages(CHANNEL_TIMER_MSG_ID);
		}

		if(timerHandler.hasMessages(WARNINGS_TIMER_MSG_ID)){
			timerHandler.removeMessages(WARNINGS_TIMER_MSG_ID);
		}

		alertBuilder = null; 
		
		finishing = false;
		warningShown = false;
		sdMounted = false;
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				// HOME goes to the default handling, while BACK and every other key are consumed,
				// so BACK cannot leave this screen.
				return super.onKeyDown(keyCode, event);
			case KeyEvent.KEYCODE_BACK: {
				return true;
			}
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Any new intent delivered to this instance closes it.
		finish();
	}


	@Override
	public void onPause() {
		super.onPause();
				
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Resuming the startup screen clears the application's paused and service-running flags.
		if(application.isPaused()){
			application.setPaused(false);
		}
		
		if(application.isServiceRunning()){
			application.setServiceRunning(false);
		}
		
		
	}





	void finishIfReady(){
		// Both flags are needed; after SD_YES this timer is already cancelled, so that path
		// finishes through onActivityResult instead.
		if(finishing && startupDone){
			finish();
		}
	}

	void onWarningTimeout(){
		// Polls only after the warning dialog has opened the timeout window, and stops once
		// finishing is set.
		if(warningShown){
			if(!finishing){
				checkSdCard();
			}
		}
	}

	


	public void broadcastSdStatus() { 
		// Clears device info first; a ready config then resets the server definitions, starts the
		// config, PTT devices and satellite tracker, saves settings and clears the session before
		// SD_YES is sent. A config that exists but is not ready sends SD_NO, and a null config
		// sends nothing.
		application.setDeviceInfo((LocationInit)null);
		Intent intent = null;
		LocationInit si = application.getConfig();
		if (si != null && si.configReady) {
			ServerDefinitionStore renderers = LifeRingApplication.getInstance().getServerDefinitionStore();
			if(renderers != null && renderers.getCount()>0){
				renderers.getDefinitions().clear();
			}

			// Old definitions are cleared before a fresh store replaces them, and the dump below
			// logs the fresh store after the devices have started.
			application.setServerDefinitionStore(new ServerDefinitionStore());

			si.start();
			application.startPttDevices();
			application.startSatelliteTracker();

			LifeRingApplication.getInstance().getServerDefinitionStore().dumpToLog();
			
			application.saveSettings();
			
			// A ready config with no name is reset after the settings have been saved.
			if(si.getName() == null ||si.getName().length()==0){
				application.getConfig().reset();
			}

			clearSession();
			intent = new Intent("com.lornevex.android.private.SD_YES");
		} else {
			if(si != null && !si.configReady){
				intent = new Intent("com.lornevex.android.private.SD_NO");
			}
		}

		if(intent != null){
			sendBroadcast(intent);
		}
	}

	public final static int WIDGETS_TIMER_MSG_ID = 1000;
	public final static int CHANNEL_TIMER_MSG_ID = 2000;
	public final static int WARNINGS_TIMER_MSG_ID = 4000;

	/**
	 * Despite the names, these values are milliseconds as passed to sendEmptyMessageDelayed, and
	 * the handler re-posts only delays of at least 1000.
	 */
	public final static long WIDGETS_TIMER_SECONDS = 1000l; // 1 second
	public final static long CHANNEL_TIMER_SECONDS = 2000l; // 2 seconds
	public final static long WARNINGS_TIMER_SECONDS = 4000l; // 4 seconds

	@Override
	public void run() {
		// A single checkSdCard pass for callers that run this activity as a Runnable.
		checkSdCard();
		
	}
}
