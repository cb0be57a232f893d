/*
 * Stand-in for the Zeemote controller SDK (com.zeemote.zc, proprietary, not published): only the
 * members the app calls. No controller hardware is reached, so nothing connects; the joystick
 * adapter turns joystick events into button events as the app expects.
 */
package com.zeemote.zc.event;

/** Joystick position, each axis -128..127. */
public class JoystickEvent extends ControllerEvent {
    private final int x;
    private final int y;
    public JoystickEvent(Object source, int x, int y) { super(source); this.x = x; this.y = y; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getScaledX(int min, int max) { return scale(x, min, max); }
    public int getScaledY(int min, int max) { return scale(y, min, max); }
    private static int scale(int v, int min, int max) { return min + (v + 128) * (max - min) / 255; }
}
