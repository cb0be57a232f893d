package com.lornevex.android.apps.lifering;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import app.messages.LocationInit;

public class LifeRingPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	private static final String TAG = LifeRingPreferences.class.getSimpleName();
	@Override
	protected void onStop()
	{
		foreground = false;
		mainHandler.removeCallbacks( statusUpdater);
		
		// The static reference is cleared only while it still points at this activity, so a newer
		// instance that has already registered itself is not dropped.
		if( currentInstance.get() == this)
			currentInstance.clear();
		
		super.onStop();

		settings.save();
		
		LifeRingApplication.getInstance().getServiceState().refresh();
		Calendar time = Calendar.getInstance();

		if( listChanged)
			application.resetVoiceState();
        
		if( listChanged)
			try
			{
				// An exception from reload is only printed, so applySettings and the later steps
				// still run.
				application.getAppInterface().reload();
			}
			catch( Exception e)
			{
				e.printStackTrace();
			}
		
		if( listChanged)
			application.applySettings();
			
		if( listChanged)
		{
			Calendar then = Calendar.getInstance();
			if( time.before( then))
            {
				then = null;
            }
            else if( time.equals( then))
            {
				then = null;
            }
            else
            {
				then = null;
            }
		}
        
        if( listChanged)
        {
        	if( LifeRingApplication.getInstance().debugLogging)
        	{
	            try
	            {
	    		    // Mode, current channel and channel state are cleared before the restart; an
	    		    // exception skips the rest of this try block but not the fullscreen and key
	    		    // steps below.
	    		    LifeRingApplication.getInstance().mode = 0;
	                LifeRingApplication.getInstance().currentChannel = null;
	            	application.getChannelState().clear();
	            	
	    			LifeRingApplication.getInstance().getLoudtalksService().restart();
	    			Log.w( TAG, "**************  Loudtalks service re-starting..."); 
        		}
	            catch(Exception e)
	            {
	            	e.printStackTrace();
        		}
        	}
        	
    	    LifeRingApplication.getInstance().setFullscreen( false);
        		        	
        	application.sendKey(' ');
        }
        
		if( endpointChanged)
		{
			application.applyEndpoint();
			Calendar then = Calendar.getInstance();
			if( time.before( then))
            {
				then = null;
            }
            else if( time.equals( then))
            {
				then = null;
            }
            else
            {
				then = null;
            }
		}
		
		if( radioModeFlag)
		{
			final Intent shortcutIntent = new Intent( "com.lornevex.android.private.ACTION_SHORTCUTBUTTON_UPDATE");
			LifeRingApplication.getInstance().sendBroadcast( shortcutIntent);
		}
		if( settings.isMapRedrawNeeded() || settings.isOverlayRedrawNeeded())
		{
			final Intent mapIntent = new Intent( "com.lornevex.android.private.ACTION_MAPREDRAWREQUEST_UPDATE"); 
			LifeRingApplication.getInstance().sendBroadcast( mapIntent);
		}
		if( settings.isMapAvailabilityChanged())
		{
			final Intent avaIntent = new Intent( "com.lornevex.android.private.ACTION_MAPAVAILREQUEST_UPDATE"); 
			LifeRingApplication.getInstance().sendBroadcast( avaIntent);
		}
		if( dialogShowing)
		{
			LifeRingApplication.getInstance().getContactList().update();
			LifeRingApplication.getInstance().getLoudtalksService().reconnect();
		}
		if( labelChanged)
		{
			LifeRingApplication.getInstance().refreshLabels();
			labelChanged = false;
		}
		Calendar then = Calendar.getInstance();
		if( time.before( then))
        {
			;
        }
        else if( time.equals( then))
        {
			;
        }
        else
        {
			;
        }
		
		// These flags are reset so the next stop does not repeat the work; restartRequired and
		// newUiPending are not reset here, so their broadcasts go out on every later stop while
		// they remain set.
		listChanged = false;
        endpointChanged = false;
        dialogShowing = false;

		if( restartRequired)
		{
			// getAppInterface can return null here; the theme broadcast is sent either way.
			if( LifeRingApplication.getInstance().getAppInterface() != null)
				LifeRingApplication.getInstance().getAppInterface().applyTheme();
			
			final Intent prof = new Intent( "com.lornevex.android.private.INTERFACE_THEME_UPDATE");
			application.sendBroadcast(prof);
		}
		if( newUiPending)
		{
			final Intent prof = new Intent( "com.lornevex.android.private.ACTION_NEW_UI");
			application.sendBroadcast( prof);
		}
	}
	
	/**
	 * WebView calls these methods from JavaScript off the main thread, so any work on the dialog
	 * or the WebView is posted with runOnUiThread.
	 */
	private class JsBridge 
	{
		private final Dialog dialog;
		private final WebView webView;

		JsBridge( Dialog dialog, WebView wv) 
		{ 
			this.dialog = dialog; 
			this.webView = wv; 
		}

		@android.webkit.JavascriptInterface
		public void authResponse(
		        String serverHost,
		        String jwt,
		        String session,
		        String login,
		        String accountName,
		        String name,
		        String guid,
		        String wsHost
		) 
		{
			try
			{
				// The auth result is forwarded only when the current activity is LifeRingMain;
				// otherwise it is dropped, but the finally block still closes the dialog.
				Object activity = LifeRingPreferences.this.application.getCurrentActivity();
				if(activity instanceof LifeRingMain)
				{
					LifeRingMain mainActivity = (LifeRingMain)activity;
					// AuthReceiver is an inner class, so it needs the main activity as its
					// enclosing instance.
					LifeRingMain.AuthReceiver authReceiver = mainActivity.new AuthReceiver(mainActivity);
					authReceiver.authResponse(
							serverHost,
							jwt,
							session,
							login,
							accountName,
							name,
							guid,
							wsHost);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeDialog();
			}
		}

		@android.webkit.JavascriptInterface
		public void cancelAuth(String reason) 
		{
			closeDialog();
		}


		@android.webkit.JavascriptInterface
		public void cancelAuth() 
		{ 
			closeDialog(); 
		}

		@android.webkit.JavascriptInterface
		public void editMeLoaded(String userId) 
		{
			// Any value other than "loaded" is ignored.
			if(!"loaded".equals(userId))
			{
				return;
			}
			LifeRingPreferences.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					LifeRingMain.postEmailMessage(webView);
				}
			});

		}
		
		private void closeDialog() 
		{
			LifeRingPreferences.this.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// PROFILE_REMOVE is broadcast on every close, even when the dialog is null or
					// already dismissed.
					Intent profReq = new Intent("com.lornevex.android.private.PROFILE_REMOVE");
					sendBroadcast(profReq);
					
					// The isShowing check means repeated close calls dismiss the dialog only once.
					if (dialog != null && dialog.isShowing()) 
					{
						dialog.dismiss();
					}
				}
			});
		}
	}

	private boolean listChanged = false;
	private boolean labelChanged;
	private boolean endpointChanged = false;
	private LifeRingApplication application = LifeRingApplication.getInstance();
	private LocationInit settings = application.getLocationInit();
	private boolean radioModeFlag = false;
	private boolean restartRequired = false;
	private boolean newUiPending = false;
	private boolean foreground;
	private boolean dialogShowing = false;
	
	/**
	 * A weak reference lets a stopped activity be collected even though this static field still
	 * refers to it.
	 */
	private static WeakReference<LifeRingPreferences> currentInstance = new WeakReference<LifeRingPreferences>( null);
	
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Draws a rounded box of boxSize centred within its bounds, with a tick when checked; the
	 * intrinsic size comes from size, not boxSize.
	 */
	private static class CheckBoxDrawable extends Drawable 
    {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        private final int boxSize;
        private final int size;
        private final float cornerRadius;
        private final float strokeWidth;
        private final int fillColor;
        private final int borderColor;
        private final int checkColor;
        private final boolean checked;

        CheckBoxDrawable(int size, int boxSize, float cornerRadius, float strokeWidth,
                         int fillColor, int borderColor, int checkColor, boolean checked) 
        {
        	this.size = size;
            this.boxSize = boxSize;
            this.cornerRadius = cornerRadius;
            this.strokeWidth = strokeWidth;
            this.fillColor = fillColor;
            this.borderColor = borderColor;
            this.checkColor = checkColor;
            this.checked = checked;
        }

        @Override
        public void draw(Canvas canvas) 
        {
            // The box is centred in the bounds; for example, bounds 0..48 with boxSize 24 give
            // xPosition 12.
            float xPosition = getBounds().left + getBounds().width() / 2.0f  - boxSize / 2.0f;
            float yPosition = getBounds().top + getBounds().height() / 2.0f - boxSize / 2.0f;

            // The rectangle is inset by half the stroke so the border stays inside the box; with
            // stroke 2 that gives 13..35.
            rect.set(xPosition + strokeWidth / 2, yPosition + strokeWidth / 2,
                     xPosition + boxSize - strokeWidth / 2, yPosition + boxSize - strokeWidth / 2);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(borderColor);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

            if (checked) 
            {
                paint.setColor(checkColor);
                // The tick stroke is at least 2 px; boxSize 24 gives 2.16.
                paint.setStrokeWidth(Math.max(2f, boxSize * 0.09f));

                // Tick points are fractions of boxSize, so the tick scales with the box.
                float x1 = xPosition + boxSize * 0.25f;
                float y1 = yPosition + boxSize * 0.52f;
                float x2 = xPosition + boxSize * 0.43f;
                float y2 = yPosition + boxSize * 0.68f;
                float x3 = xPosition + boxSize * 0.75f;
                float y3 = yPosition + boxSize * 0.33f;

                canvas.drawLine(x1, y1, x2, y2, paint);
                canvas.drawLine(x2, y2, x3, y3, paint);
            }
        }

        /**
         * Fill, border and tick share one paint, so alpha and the colour filter affect all three.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }

        /**
         * Reported as translucent because the rounded corners leave transparent pixels.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        
        @Override public int getIntrinsicWidth() { return size; }
        
        @Override public int getIntrinsicHeight() { return size; }
        
    }
}
