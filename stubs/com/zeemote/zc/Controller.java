// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc;

import com.zeemote.zc.event.BatteryEvent;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.ControllerEvent;
import com.zeemote.zc.event.DisconnectEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.IStatusListener;
import com.zeemote.zc.event.JoystickEvent;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One controller. Without a device nothing arrives; connect(), the button and joystick methods and
 * battery() deliver what a device would send, to the registered listeners.
 */
public class Controller {
	private final int id;
	private final int type;
	private boolean connected;
	private final CopyOnWriteArrayList<IButtonListener> buttonListeners = new CopyOnWriteArrayList<IButtonListener>();
	private final CopyOnWriteArrayList<IJoystickListener> joystickListeners = new CopyOnWriteArrayList<IJoystickListener>();
	private final CopyOnWriteArrayList<IStatusListener> statusListeners = new CopyOnWriteArrayList<IStatusListener>();

	public Controller(int id, int type) {
		this.id = id;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public boolean isConnected() {
		return connected;
	}

	public void addButtonListener(IButtonListener l) {
		buttonListeners.add(l);
	}

	public void addJoystickListener(IJoystickListener l) {
		joystickListeners.add(l);
	}

	public void addStatusListener(IStatusListener l) {
		statusListeners.add(l);
	}

	public void connect() {
		connected = true;
		for (IStatusListener l : statusListeners) l.connected(new ControllerEvent(this));
	}

	public void disconnect() throws IOException {
		if (!connected) return;
		connected = false;
		for (IStatusListener l : statusListeners) l.disconnected(new DisconnectEvent(this));
	}

	public void pressButton(int buttonId) {
		for (IButtonListener l : buttonListeners) l.buttonPressed(new ButtonEvent(this, buttonId, 0));
	}

	public void releaseButton(int buttonId) {
		for (IButtonListener l : buttonListeners) l.buttonReleased(new ButtonEvent(this, buttonId, 0));
	}

	public void moveJoystick(int x, int y) {
		for (IJoystickListener l : joystickListeners) l.joystickMoved(new JoystickEvent(this, x, y));
	}

	public void battery(int level) {
		for (IStatusListener l : statusListeners) l.batteryUpdate(new BatteryEvent(this, level));
	}
}
