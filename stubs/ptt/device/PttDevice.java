// Stand-in for the external push-to-talk button device, which is outside this program: it holds
// the link and button state that the program's button links report (none linked, none pressed
// until they do).
package ptt.device;

public class PttDevice {
	private boolean connected;
	private boolean pressed;

	/** True while a button device is linked. */
	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	/** True while the device's talk button is held. */
	public boolean isPressed() {
		return pressed;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}
}
