package com.lornevex.android.apps.lifering;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Talks to the LiveCast app through broadcasts. Commands go out as ordered LCM_RC broadcasts and
 * replies return as that broadcast's result. Status pushes arrive as LCM_MESSAGE. register must
 * run before any command.
 */
public class LiveCastConnector {

	private Activity activity;
	private boolean running;
	private int lcmCode;
	private String lcmVersion;
	private LiveCastReceiver receiver = null;
	private StatusListener listener = null;

	/** Set when a Broadcast has been sent but the reply has not been received yet. */
	private boolean awaitingReply = false;

	private boolean liveMode = false;
	private int outgoing = 0;
	private int incoming = 0;
	private int mode = -1;
	private String userName = "";
	private String llUserName = "";

	/**
	 * One receiver handles replies, pushes and package changes. LCM_RC replies reach it as the
	 * ordered broadcast's result receiver, so register needs no filter for that action.
	 */
	private class LiveCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action != null) {
				if(action.equals("com.livecast.mobile.action.LCM_RC")) {
					// Replies that arrive after unregister are dropped.
					if(listener == null) {
						awaitingReply = false;
						return;
					}
					String command = intent.getStringExtra("command");
					String message = getResultData();
					int code = getResultCode();

					if(message == null)
						message = "";

					// The initial result code is still set: nobody answered the broadcast
					if(code == Activity.RESULT_OK) {
						// RESULT_OK is the initial code passed in sendBroadcast.
						listener.onMessage("LiveCast app is not running.");

						// For a start command the app is launched directly with a copy of the
						// original extras. awaitingReply is cleared first so the check below
						// cannot launch it again.
						if(intent.getStringExtra("command").equals("start")) {
							Bundle bundle = intent.getExtras();
							if(bundle != null) {
								awaitingReply = false;
								startLiveCast((Bundle)bundle.clone());
								return;
							}
						}
					} else if(code == 1) {
						// Code 1 is a success reply; its result extras may carry the user, live
						// mode and mode.
						String user = getResultExtras(true).getString("UNM");
						boolean resultLiveMode = getResultExtras(true).getBoolean("livemode");
						int resultMode = getResultExtras(true).getInt("mode");
						if(command != null && command.equals("status"))
							listener.onMessage("Success: " + message + (user != null ? " Livecast User=" + user : "") + " livemode=" + resultLiveMode + " mode=" + resultMode);
						else
							listener.onMessage("Success: " + message + (user != null ? " Livecast User=" + user : ""));
					} else {
						listener.onMessage("Error: " + message);
					}

					// awaitingReply is set only by sendStartCommand and is cleared on any reply.
					// Only a success then brings the app forward.
					if(awaitingReply) {
						awaitingReply = false;
						if(code == 1) {
							// Start LiveCast if application was already running
							startLiveCast(null);
							return;
						}
					}
				} else if(action.equals("com.livecast.mobile.action.LCM_MESSAGE")) {
					// Snapshot before the update so only values that changed fire callbacks below.
					int oldOutgoing = outgoing;
					int oldIncoming = incoming;
					String oldUserName = userName;
					String oldLlUserName = llUserName;
					boolean oldLiveMode = liveMode;

					int type = intent.getIntExtra("type", -1);

					// Type 0 connects and type 1 disconnects; both reset call state. Type 2
					// carries live-mode state. Any other type changes nothing, so no callback
					// fires.
					if(type == 0) {
						running = true;
						lcmCode = intent.getIntExtra("code", -1);
						lcmVersion = intent.getStringExtra("version");
						liveMode = false;
						incoming = 0;
						outgoing = 0;
						mode = -1;
						llUserName = "";
						userName = "";
						listener.onConnectionChanged(true);
					} else if(type == 1) {
						running = false;
						liveMode = false;
						incoming = 0;
						outgoing = 0;
						mode = -1;
						llUserName = "";
						userName = "";
						listener.onConnectionChanged(false);
					} else if(type == 2) {
						liveMode = intent.getBooleanExtra("livemode", false);
						// Leaving live mode clears call state, just as a disconnect does.
						if(!liveMode) {
							incoming = 0;
							outgoing = 0;
							mode = -1;
							llUserName = "";
							userName = "";
						} else {
							outgoing = intent.getIntExtra("outgoing", 0);
							incoming = intent.getIntExtra("incoming", 0);
							mode = intent.getIntExtra("mode", -1);
							String lluser = intent.getStringExtra("lluser");
							// Null extras become empty strings, so the equals checks below never
							// see null.
							llUserName = lluser == null ? "" : lluser;
							String user = intent.getStringExtra("UNM");
							userName = user == null ? "" : user;
						}
					}

					// Callbacks fire after onConnectionChanged: call state, then incoming, then
					// live mode. mode 1 is reported as push-to-talk.
					if(oldOutgoing != outgoing || !oldUserName.equals(userName)) {
						listener.onCallStateChanged(outgoing, userName, mode == 1);
					}

					if(oldIncoming != incoming || !oldLlUserName.equals(llUserName)) {
						listener.onIncomingChanged(incoming, llUserName);
					}

					if(oldLiveMode != liveMode) {
						listener.onLiveModeChanged(liveMode);
					}
				} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
					// getPackageNameFromIntent returns an empty string when there is no data, so
					// this equals cannot meet null.
					if (getPackageNameFromIntent(intent).equals("com.livecast.mobile")) {
						listener.onLiveCastPackageChange();
					}
				} else if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
					if (getPackageNameFromIntent(intent).equals("com.livecast.mobile")) {
						listener.onLiveCastPackageChange();
					}
				} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					if (getPackageNameFromIntent(intent).equals("com.livecast.mobile")) {
						listener.onLiveCastPackageChange();
					}
				}
			}
		}

	}

	public LiveCastConnector() {
		receiver = new LiveCastReceiver();
	}

	/**
	 * lluser is sent only for modes 3 to 5; start() uses mode 0 with null.
	 */
	private void sendStartCommand(int mode, String lluser) {
		// Send a Broadcast Start command to the LiveCast app.
		// If the app is not running, it needs to be started using RequestActivity
        awaitingReply = true;
        Bundle data = new Bundle();
        data.putString("command", "start");
        data.putInt("mode", mode);
        if(mode >= 3 && mode <= 5)
        	data.putString("lluser", lluser);
        sendBroadcast(data);
	}

	private void sendBroadcast(Bundle data) {
		// activity is set by register, which must run before any broadcast is sent.
		Intent i = new Intent("com.livecast.mobile.action.LCM_RC");
		if (data != null)
			i.putExtras(data);

		// Ordered Broadcasts allow us to handle the responses
		activity.sendOrderedBroadcast(i, null, receiver, null, Activity.RESULT_OK, null, null);
	}

	/**
	 * Starts the LiveCast app through its RequestActivity.
	 */
	private void startLiveCast(Bundle data) {
		// Starts in its own task, kept out of recents. Request code -1 asks for no result.
		Intent i = new Intent("com.livecast.mobile.action.REQUEST_LCM");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		if (data != null)
			i.putExtras(data);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivityIfNeeded(i, -1);
	}

	/**
	 * Must be called on an Activity to establish the connection to the LiveCast API.
	 */
	public synchronized void register(Activity activity, StatusListener listener) {
		this.activity = activity;
		this.listener = listener;

		// The same receiver is registered under two filters; the single unregisterReceiver in
		// unregister removes both.
		IntentFilter filter = new IntentFilter("com.livecast.mobile.action.LCM_MESSAGE");
		activity.registerReceiver(receiver, filter);

		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI; without this scheme the filter would not match
		// them.
		filter.addDataScheme("package");
		activity.registerReceiver(receiver, filter);
	}

	/**
	 * Sends a start command in mode 4 for the given user.
	 */
	public void startWithUser(String lluser) {
		sendStartCommand(4, lluser);
	}

	/**
	 * Sends a start command in mode 0.
	 */
	public void start() {
		sendStartCommand(0, null);
	}

	/**
	 * Sends a start command in mode 5 for the given user.
	 */
	public void startWithLlUser(String lluser) {
		sendStartCommand(5, lluser);
	}

	/**
	 * Must be called on an Activity to remove the connection to the LiveCast API.
	 */
	public synchronized void unregister() {
		activity.unregisterReceiver(receiver);
		listener = null;
	}

	/**
	 * @return 0 if LiveCast is not installed, 1 if its version is too old, 2 otherwise
	 */
	public int getLiveCastStatus() {
		// The version comes from whichever package resolves REQUEST_LCM. Any lookup failure
		// returns 0, as if LiveCast were not installed.
		Intent intent = new Intent("com.livecast.mobile.action.REQUEST_LCM");
		PackageManager pm = activity.getPackageManager();
		ComponentName component = intent.resolveActivity(pm);
		if(component == null)
			return 0;
		try {
			PackageInfo pi = pm.getPackageInfo(component.getPackageName(), 0);
			if (pi == null)
				return 0;
			String version = String.valueOf(pi.versionCode);
			int versionCode = Integer.parseInt(version);
			if(versionCode < 327)
				return 1;

			return 2;

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * For package: URIs the scheme-specific part is the package name; empty when the intent has no
	 * data.
	 */
	final String getPackageNameFromIntent (Intent intent) {
		final Uri data = intent.getData();
		String pkgName = "";
		if (data != null)
			pkgName = data.getSchemeSpecificPart();
		return pkgName;
	}

	/**
	 * Listener interface for changes in the status of LiveCast.
	 */
	public static abstract class StatusListener {
		/**
		 * The outgoing call state changed.
		 */
		public abstract void onCallStateChanged(int outgoing, String userName, boolean pushToTalk);
		/**
		 * The incoming call state changed.
		 */
		public abstract void onIncomingChanged(int incoming, String llUserName);
		/**
		 * The live mode changed.
		 */
		public abstract void onLiveModeChanged(boolean liveMode);
		/**
		 * The LiveCast app connection state changed.
		 */
		public abstract void onConnectionChanged(boolean connected);
		/**
		 * A general message.
		 */
		public abstract void onMessage(String message);

		/**
		 * LiveCast package state has just changed.
		 */
		public abstract void onLiveCastPackageChange();

	}
}
