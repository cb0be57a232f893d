// Stand-in for the Zeemote controller SDK (com.zeemote.zc), which is not served: only the members the program calls.
package com.zeemote.zc.event;

import com.zeemote.zc.Controller;

/** Stick position, each axis from -127 to 127, y up. */
public class JoystickEvent extends ControllerEvent {
	public static final int MAX = 127;
	private final int x;
	private final int y;

	public JoystickEvent(Controller controller, int x, int y) {
		super(controller);
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getScaledX(int min, int max) {
		return scale(x, min, max);
	}

	public int getScaledY(int min, int max) {
		return scale(y, min, max);
	}

	private static int scale(int v, int min, int max) {
		return Math.round(min + (v + MAX) * (max - min) / (2f * MAX));
	}
}
