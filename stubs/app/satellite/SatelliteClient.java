/*
 * Stand-in for the satellite messaging client (app.satellite.SatelliteClient: a link to a satellite
 * messenger's text channel; closed, not published): only the members the app calls. No satellite
 * device is reached, so no message ever arrives; disconnect only ends the session.
 */
package app.satellite;

import android.content.Context;

public class SatelliteClient {

	/** Told of each text message that comes in over the link, and of link errors. */
	public interface Listener {
		void onMessage(String message, int messageCount);

		void onError(int errorCode, String message);
	}

	private Listener listener;

	/** Opens a session for the app's context; there is no device to reach. */
	public SatelliteClient(Context context) {
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Ends the session; a listener hears nothing more. */
	public void disconnect() {
		listener = null;
	}
}
