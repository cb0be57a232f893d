// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.ui.android;

import android.content.Context;

import com.zeemote.zc.Controller;

/** The pairing screen: with no controller device it finds nothing and leaves the controller unconnected. */
public class ControllerAndroidUi {
	private final Context context;
	private final Controller controller;
	private boolean started;

	public ControllerAndroidUi(Context context, Controller controller) {
		this.context = context;
		this.controller = controller;
	}

	public void startConnectionProcess() {
		started = true;
	}

	public boolean isStarted() {
		return started;
	}
}
