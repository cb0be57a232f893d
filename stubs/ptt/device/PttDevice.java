// Stand-in for the external push-to-talk button device, which is outside this program: with no
// device attached it reports neither a link nor a pressed button.
package ptt.device;

public class PttDevice {
	private boolean connected;
	private boolean pressed;

	/** True while a button device is linked. */
	public boolean isConnected() {
		return connected;
	}

	/** True while the device's talk button is held. */
	public boolean isPressed() {
		return pressed;
	}
}
