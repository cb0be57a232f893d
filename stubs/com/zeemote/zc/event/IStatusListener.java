/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc, proprietary, not published): only the
 * members the app calls. No controller hardware is reached, so nothing connects; the joystick
 * adapter turns joystick events into button events as the app expects.
 */
package com.zeemote.zc.event;

public interface IStatusListener {
    void batteryUpdate(BatteryEvent event);
    void connected(ControllerEvent event);
    void disconnected(DisconnectEvent event);
}
