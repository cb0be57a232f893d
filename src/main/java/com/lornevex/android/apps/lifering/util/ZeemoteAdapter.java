/*
 * Connects to a Zeemote Bluetooth controller and turns its button and joystick input into
 * app-private broadcast intents. The constructor creates the controller and registers this object
 * for button events. It also routes the stick through a JoystickToButtonAdapter that reports back
 * to this object, ties connect and disconnect to the app's sync flag and connected state, and
 * starts the library's Android connection UI. buttonReleased sends most of the intents,
 * buttonPressed sends one, and joystickMoved maps a stick position to a pan direction. disconnect
 * does nothing when no controller was created.
 */
package com.lornevex.android.apps.lifering.util;

import android.content.Intent;
import android.util.Log;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.zeemote.zc.Controller;
import com.zeemote.zc.event.BatteryEvent;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.ControllerEvent;
import com.zeemote.zc.event.DisconnectEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;
import com.zeemote.zc.event.JoystickEvent;
import com.zeemote.zc.ui.android.ControllerAndroidUi;
import com.zeemote.zc.util.JoystickToButtonAdapter;

import java.io.IOException;

/**
 * Adaptation of Zeemote to our app.
 */
public class ZeemoteAdapter implements IButtonListener, IJoystickListener {
    private static final String TAG = AppConstants.appTag;

    /**
     * Stays null if the Controller constructor throws. A failure in a later setup step leaves it
     * assigned but only partly wired.
     */
    private Controller controller;

    public ZeemoteAdapter() {
        try {
            controller = new Controller(1, 0);
            controller.addButtonListener(this);

            controller.addStatusListener(new IStatusListener() {
                @Override
                public void batteryUpdate(BatteryEvent evt) {
                    // do nothing
                }

                @Override
                public void connected(ControllerEvent evt) {
                    // Connect and disconnect both update the sync flag and the config store's
                    // connected state, so the two change together.
                    LifeRingApplication.getInstance().setSyncEnabled(true);
                    LifeRingApplication.getInstance().getConfigStore().setConnected(true);
                }

                @Override
                public void disconnected(DisconnectEvent evt) {
                    LifeRingApplication.getInstance().setSyncEnabled(false);
                    LifeRingApplication.getInstance().getConfigStore().setConnected(false);
                }
            });

            // The adapter converts stick motion into button events and delivers them to this
            // object's button callbacks.
            JoystickToButtonAdapter jtb = new JoystickToButtonAdapter();
            jtb.addButtonListener(this);
            controller.addJoystickListener(jtb);

            new ControllerAndroidUi(LifeRingApplication.getInstance(), controller)
                    .startConnectionProcess();

        } catch (Exception e) {
            // Any setup failure is logged and caught here, so construction itself does not throw.
            Log.w(TAG, "Error init'ing ZeemoteAdapter", e);
        }
    }

    public void disconnect() {
        if (controller == null)
            return;
        try {
            controller.disconnect();
        } catch (IOException e) {
            Log.w(TAG, "Error disconnecting ZeemoteAdapter", e);
        }
    }

    @Override
    public void buttonPressed(ButtonEvent evt) {
        try {
            // Only button 0 has a press action; every other id is ignored on press and handled
            // only on release.
            switch (evt.getButtonID()) {
                case 0:
                    LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.private.ACTION_BTBUTTON_PRESSED"));
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error in ZeemoteAdapter with buttonPressed()", e);
        }

    }

    @Override
    public void buttonReleased(ButtonEvent evt) {
        try {
            Intent i = null;
            int id = evt.getButtonID();

            switch (id) {
                case -1:
                    // joystick mapped to a button: pan the map in its direction
                    i = new Intent("com.lornevex.android.private.MAP_PAN");
                    // The direction sent here is the library's game action code, not one of the 0
                    // to 4 values that joystickMoved computes.
                    i.putExtra("direction", evt.getButtonGameAction());
                    break;
                case 0:
                    i = new Intent("com.lornevex.android.private.ACTION_BTBUTTON_RELEASED");
                    break;
                case 1:
                    i = new Intent("com.lornevex.android.private.BT_HOOK");
                    break;
                case 2:
                    i = new Intent("com.lornevex.android.private.ACTION_BTBUTTON_UNK");
                    break;
                case 3:
                    i = new Intent("com.lornevex.android.private.EMERGENCY_ME");
                    break;
                default:
                    break;
            }
            // An unlisted id leaves i null, so no broadcast is sent.
            if (i != null)
                LifeRingApplication.getInstance().sendBroadcast(i);
        } catch (Exception e) {
            Log.w(TAG, "Error in ZeemoteAdapter with buttonReleased()", e);
        }
    }

    @Override
    public void joystickMoved(JoystickEvent evt) {
        try {
            // convert the coordinate scale to a maximum magnitude of 100
            int x = evt.getScaledX(-100, 100);
            int y = evt.getScaledY(-100, 100);

            Intent i;
            int dir = 0;
            // The tests run in order. y=80, x=30 gives 1, and x=80, y=30 gives 4. Any remaining
            // case with y below |x| gives 2, such as x=0, y=-50 or x=-80, y=10. 3 is reached only
            // when y equals |x| with x negative, such as x=-50, y=50, and a centred stick at (0,
            // 0) keeps 0.
            if (y > Math.abs(x)) {
                dir = 1;
            } else if (x > Math.abs(y)) {
                dir = 4;
            } else if (y < Math.abs(x)) {
                dir = 2;
            } else if (x < Math.abs(y)) {
                dir = 3;
            }

            // The intent is sent on every call, even when dir stays 0.
            i = new Intent("com.lornevex.android.private.MAP_PAN");
            i.putExtra("direction", dir);
            LifeRingApplication.getInstance().sendBroadcast(i);
        } catch (Exception e) {
            Log.w(TAG, "Error in ZeemoteAdapter with joystickMoved()", e);
        }
    }

}
