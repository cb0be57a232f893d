/*
 * Handles push-to-talk broadcasts for the Mumble service it was built with. Hardware button press
 * and release intents record the pressed state in the config store and start or stop the service's
 * hardware PTT. The TALK action sets the session's talking state from an "on", "off" or "toggle"
 * status extra. Any exception, including the one thrown for an unknown action, is printed and
 * swallowed.
 */
package com.lornevex.android.apps.lifering.mumble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.mimerio.jumble.IJumbleSession;

public class PushToTalkReceiver extends BroadcastReceiver {

	/** A hardware PTT button's press and release (Connector, PttBluetoothManager, ZeemoteAdapter). */
	public static final String ACTION_BUTTON_PRESSED = "com.lornevex.android.private.ACTION_BTBUTTON_PRESSED";
	public static final String ACTION_BUTTON_RELEASED = "com.lornevex.android.private.ACTION_BTBUTTON_RELEASED";

	private AgisMumbleService service;
	
	public PushToTalkReceiver(AgisMumbleService service)
	{
		super();
		
		this.service = service;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	try
    	{
	        // A button marks the app's PTT device and talks through the service's hardware PTT.
	        boolean pressed = ACTION_BUTTON_PRESSED.equals(intent.getAction());
	        if(pressed || ACTION_BUTTON_RELEASED.equals(intent.getAction())) {
	            LifeRingApplication.getInstance().getConfigStore().setPressed(pressed);
	            if(pressed) service.startPttFromHardware();
	            else service.stopPttFromHardware();
	            return;
	        }
	        if(!"com.mimerio.mumbleclient.action.TALK".equals(intent.getAction()))
	            throw new UnsupportedOperationException();
	
	        String status = intent.getStringExtra("status");
	        // A TALK intent without a status extra acts as a toggle.
	        if(status == null) status = "toggle";
	        
	        // Only starting to talk needs the "ptt" check; stopping is always allowed.
	        boolean starting = "on".equals(status) || ("toggle".equals(status) && !service.getSession().isTalking());
	        if(starting && !LifeRingApplication.getInstance().validateInput("ptt")) return;
	
	        if("on".equals(status)) {
	            IJumbleSession session = service.getSession();
	            // While muted, "on" still passes the check above but sets talking to false.
	            session.setTalkingState(!service.isMuted());
	        } else if("off".equals(status)) {
	            service.getSession().setTalkingState(false);
	        } else if("toggle".equals(status)) {
	            // While muted, a toggle always ends not talking, whatever the current state.
	            if(service.isMuted()) service.getSession().setTalkingState(false);
	            else service.getSession().setTalkingState(!service.getSession().isTalking());
	        }
    	}
    	catch(Exception e)
    	{
    		// Failures never reach the broadcast system; they only show in the log.
    		e.printStackTrace();
    	}
    }

}
