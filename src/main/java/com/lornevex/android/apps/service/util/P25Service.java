/*
 * Android service that sets up and follows a P25 radio link through Connection2. onCreate makes a
 * main-looper handler and registers a Connection2 that reports to this service. Each start command
 * configures the connection from preferences and starts an asynchronous connect. The callbacks
 * post Toasts through the handler, onStopped marks the connection active and notifies the radio
 * controller, and onDisconnected tears the link down and nulls the handler.
 */
package com.lornevex.android.apps.service.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.Logger2;

import app.net.ConfigBlock;
import app.net.Connection2;

public class P25Service extends Service
							implements Connection2.Listener {
	private static final String logTag = P25Service.class.getSimpleName();
    
    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
    }

    // This is the object that receives interactions from clients.
    private final IBinder binder = new LocalBinder();
    
    private LifeRingApplication app = LifeRingApplication.getInstance();  
    
    /**
     * Set in onCreate and nulled in onDisconnected; onReady, onError, onStarted and onStopped
     * return early while it is null.
     */
    private Handler handler = null;
        
    
    private void connectRadio() {
    	Log.d(logTag, "Connecting to P25 radio.");
    	
        try {	    	
	        // A new Connection2 is registered only when getRadioConnection returns null; otherwise
	        // the existing connection is reconfigured.
	        if (app.getRadioConnection() == null) {
	        	app.setListenerRegistry(new Connection2(this));
	        }
			
	        // The radio's address comes from the "p25_radio_address" setting.
	        String radioHost = PreferenceManager.getDefaultSharedPreferences(this)
	        		.getString("p25_radio_address", "192.168.42.229");
	        app.getRadioConnection().configure(radioHost, 8002, 8003, 8004);

	        // The header is filled and its listeners notified before connectAsync is called.
	        ConfigBlock header = app.getRadioConnection().getHeader();
			header.setFrequencies(851062500.0, 851062500.0);
			header.setBlockSize((short)1);
			header.setOffset((byte)-128);
			header.setChannelCount((short) 659);
	
	        header.notifyListeners();

			Logger2.debug("P25", "Connect attempts: " + app.frameCount);	
			app.getRadioConnection().connectAsync();	        
        } catch (Exception ex) {
        	// Failures while configuring or connecting are shown as a short Toast instead of being
        	// thrown.
        	Toast.makeText(this, "MaXphone startP25 Exception: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }  
    }

	@Override // Connection2.Listener
	public void onReady() {
		try {
			if (handler == null) {
				return;
			}
			
	        // Posting to the main-looper handler puts the Toast on the UI thread whatever thread
	        // the callback runs on.
	        handler.post(new Runnable() {
                public void run() {
                	Log.d(logTag, "MaXphone P25 Voice Enabled.");
                	Toast.makeText(P25Service.this, "MaXphone P25 Voice Enabled.", Toast.LENGTH_SHORT).show();
                }
            });
		} catch (Exception ex) {
		}		
	}

	@Override // Connection2.Listener
	public void onError(final Exception ex) {
		try {
			if (handler == null) {
				return;
			}
			
	        handler.post(new Runnable() {
                public void run() {
                	Toast.makeText(P25Service.this, "MaXphone P25 connection to radio failed: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
		} catch (Exception ex2) {
		}
	}
	
	@Override // Connection2.Listener
	public void onStarted(ConfigBlock config) {
		try {
			if (handler == null) {
				return;
			}
			
	        handler.post(new Runnable() {
                public void run() {
                }
            });
		} catch (Exception ex) {
		}
	}

	@Override // Connection2.Listener
	public void onStopped() {
		try {
			if (handler == null) {
				return;
			}
			
	        // This runnable marks the connection active and notifies the radio controller; its
	        // exceptions are dropped.
	        handler.post(new Runnable() {
                public void run() {
                	try {
                		app.getRadioConnection().setActive(true);
	                	Toast.makeText(P25Service.this, "MaXphone P25 connected to radio.", Toast.LENGTH_SHORT).show();

	                	app.getRadioController().onRadioConnected();
                	} catch (Exception ex) {
                	}
                }
            });
		} catch (Exception ex) {
		}
	}

	@Override // Connection2.Listener
	public void onDisconnected() {
		try {
			app.getRadioConnection().disconnectAsync();
			app.setListenerRegistry(null);
			
	        handler.post(new Runnable() {
                public void run() {
                	Toast.makeText(P25Service.this, "MaXphone P25 connection to closed.", Toast.LENGTH_SHORT).show();
                }
            });

			// Nulled after the post, so the closing Toast still runs but later callbacks return
			// early.
			handler = null;
		} catch (Exception ex) {
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		// Main looper, so every runnable posted by the callbacks runs on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		
		app.setListenerRegistry(new Connection2(this));
	}
		
	@Override
	public void onDestroy() {
		if (app.getRadioConnection() != null) {
			app.getRadioConnection().disconnectAsync();
		}
		
		// Tell the user we stopped.
		Toast.makeText(this, "MaXphone P25 Demo Service Stopped.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(logTag, "Received start id " + startId + ": " + intent);
		
		// Runs on every start command, including a restart by the system, so the connection is
		// reconfigured each time.
		connectRadio();
		
		// We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
	}
}
