/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc, proprietary, not published): only the
 * members the app calls. No controller hardware is reached, so nothing connects; the joystick
 * adapter turns joystick events into button events as the app expects.
 */
package com.zeemote.zc.ui.android;

import android.content.Context;
import android.util.Log;

import com.zeemote.zc.Controller;

public class ControllerAndroidUi {
    private final Context context;
    private final Controller controller;

    public ControllerAndroidUi(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    /** Would search for and pair a controller; with no controller hardware it only logs. */
    public void startConnectionProcess() {
        Log.i("ControllerAndroidUi", "no Zeemote controller available for controller " + controller.getId());
    }
}
