package uk.vallaren.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uk.vallaren.connect.listener.MessageListener;

/** The tracker SDK starts only behind a registered application key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class R7DeviceManagerTest {

	static class Scans implements MessageListener {
		final List<String> events = new ArrayList<>();
		public void onScanStarted() { events.add("started"); }
		public void onScanStopped() { events.add("stopped"); }
		public void onDeviceDiscovered(String address, String name) { events.add(address); }
		public void onDeviceUpdated(String address, String name, int rssi) { events.add(address); }
	}

	@Test
	public void thePlaceholderKeyIsRefusedAndNothingStarts() {
		R7DeviceManager.initialize(RuntimeEnvironment.getApplication());
		R7DeviceManager manager = R7DeviceManager.getInstance();
		Scans scans = new Scans();
		manager.scanListener = new WeakReference<MessageListener>(scans);
		try {
			manager.registerApplication("YOUR_ROCK7_API_KEY");
			fail("an unknown key must be refused");
		} catch (RuntimeException expected) {
		}
		try {
			manager.registerApplication(null);
			fail("no key must be refused");
		} catch (RuntimeException expected) {
		}
		ShadowLooper.idleMainLooper();
		assertFalse(manager.isConnected());
		assertEquals(new ArrayList<String>(), scans.events);
		try {
			R7DeviceManager.initialize(RuntimeEnvironment.getApplication());
			fail("a second initialize must be refused");
		} catch (RuntimeException expected) {
		}
	}
}
