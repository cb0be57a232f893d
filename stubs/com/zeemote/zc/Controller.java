/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc, proprietary, not published): only the
 * members the app calls. No controller hardware is reached, so nothing connects; the joystick
 * adapter turns joystick events into button events as the app expects.
 */
package com.zeemote.zc;

import com.zeemote.zc.event.DisconnectEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Controller {

    private final int id;
    private final int type;
    private final List<IButtonListener> buttonListeners = new CopyOnWriteArrayList<>();
    private final List<IStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<IJoystickListener> joystickListeners = new CopyOnWriteArrayList<>();
    private boolean connected;

    public Controller(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public int getId() { return id; }
    public int getType() { return type; }
    public boolean isConnected() { return connected; }

    public void addButtonListener(IButtonListener l) { buttonListeners.add(l); }
    public void addStatusListener(IStatusListener l) { statusListeners.add(l); }
    public void addJoystickListener(IJoystickListener l) { joystickListeners.add(l); }

    public void disconnect() throws IOException {
        if (!connected) return;
        connected = false;
        for (IStatusListener l : statusListeners) l.disconnected(new DisconnectEvent(this));
    }
}
