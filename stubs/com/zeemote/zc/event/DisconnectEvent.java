/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc, proprietary, not published): only the
 * members the app calls. No controller hardware is reached, so nothing connects; the joystick
 * adapter turns joystick events into button events as the app expects.
 */
package com.zeemote.zc.event;

public class DisconnectEvent extends ControllerEvent {
    public DisconnectEvent(Object source) { super(source); }
}
