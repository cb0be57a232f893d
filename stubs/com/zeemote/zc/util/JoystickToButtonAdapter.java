/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc, proprietary, not published): only the
 * members the app calls. No controller hardware is reached, so nothing connects; the joystick
 * adapter turns joystick events into button events as the app expects.
 */
package com.zeemote.zc.util;

import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.IButtonListener;
import com.zeemote.zc.event.IJoystickListener;
import com.zeemote.zc.event.JoystickEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports a joystick deflection past half way as a press of button -1 and its return to the
 * centre as the release; the game action is the direction (1 up, 2 left, 3 down, 4 right).
 */
public class JoystickToButtonAdapter implements IJoystickListener {

    private final List<IButtonListener> listeners = new CopyOnWriteArrayList<>();
    private int pressed;

    public void addButtonListener(IButtonListener l) { listeners.add(l); }

    @Override
    public void joystickMoved(JoystickEvent event) {
        int x = event.getScaledX(-100, 100);
        int y = event.getScaledY(-100, 100);
        int direction = 0;
        if (Math.abs(x) > 50 || Math.abs(y) > 50) {
            direction = Math.abs(y) >= Math.abs(x) ? (y < 0 ? 1 : 3) : (x < 0 ? 2 : 4);
        }
        if (direction == pressed) return;
        if (pressed != 0) {
            ButtonEvent up = new ButtonEvent(event.getSource(), -1, pressed);
            for (IButtonListener l : listeners) l.buttonReleased(up);
        }
        pressed = direction;
        if (direction != 0) {
            ButtonEvent down = new ButtonEvent(event.getSource(), -1, direction);
            for (IButtonListener l : listeners) l.buttonPressed(down);
        }
    }
}
