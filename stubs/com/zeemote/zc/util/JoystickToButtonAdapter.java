// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.util;

import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.JoystickEvent;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the stick into button -1: pushing it past half way presses the direction, letting it back releases it.
 */
public class JoystickToButtonAdapter implements IJoystickListener {
	private final CopyOnWriteArrayList<IButtonListener> listeners = new CopyOnWriteArrayList<IButtonListener>();
	private int pressed = 0;

	public void addButtonListener(IButtonListener l) {
		listeners.add(l);
	}

	@Override
	public void joystickMoved(JoystickEvent evt) {
		int x = evt.getScaledX(-100, 100);
		int y = evt.getScaledY(-100, 100);
		int action = 0;
		if (Math.max(Math.abs(x), Math.abs(y)) > 50) {
			if (Math.abs(y) >= Math.abs(x)) action = y > 0 ? 1 : 2;
			else action = x < 0 ? 3 : 4;
		}
		if (action == pressed) return;
		if (pressed != 0) {
			ButtonEvent up = new ButtonEvent(evt.getController(), -1, pressed);
			for (IButtonListener l : listeners) l.buttonReleased(up);
		}
		pressed = action;
		if (action != 0) {
			ButtonEvent down = new ButtonEvent(evt.getController(), -1, action);
			for (IButtonListener l : listeners) l.buttonPressed(down);
		}
	}
}
