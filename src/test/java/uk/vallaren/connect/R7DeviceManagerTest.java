package uk.vallaren.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import uk.vallaren.connect.device.DeviceInfo;
import uk.vallaren.connect.device.DeviceParameterSet;
import uk.vallaren.connect.device.DeviceSession;
import uk.vallaren.connect.device.option.DeviceParameter;
import uk.vallaren.connect.listener.MessageListener;

import unnamed.DeviceSessionFactory;

/** The tracker SDK: it starts only behind a registered application key. */
@RunWith(RobolectricTestRunner.class)
public class R7DeviceManagerTest {

	static class Scans implements MessageListener {
		final List<String> events = new ArrayList<>();
		public void onScanStarted() { events.add("started"); }
		public void onScanStopped() { events.add("stopped"); }
		public void onDeviceDiscovered(String address, String name) { events.add(address); }
		public void onDeviceUpdated(String address, String name, int rssi) { events.add(address); }
	}

	/** The manager is made once per process, so the tests share it. */
	private static R7DeviceManager manager() {
		try {
			return R7DeviceManager.getInstance();
		} catch (RuntimeException notYet) {
			R7DeviceManager.initialize(RuntimeEnvironment.getApplication());
			return R7DeviceManager.getInstance();
		}
	}

	@Test
	public void thePlaceholderKeyIsRefusedAndNothingStarts() {
		R7DeviceManager manager = manager();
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

	@Test
	public void theFirmwareDecidesTheProductAndItsSettings() {
		DeviceSession fleet = DeviceSessionFactory.create("RockFLEET", "TS 1.05.22", manager());
		assertEquals("RockFLEET", ((DeviceParameterSet) fleet).getProductName());
		DeviceInfo gps = fleet.findByIndex(DeviceParameter.R7GenericDeviceParameterGpsStatus.ordinal());
		assertNotNull(gps);
		assertEquals(gps, fleet.findByUuid(gps.getUuid()));

		DeviceSession unknown = DeviceSessionFactory.create("Other", "XX 1.0.0", manager());
		assertEquals("Device", ((DeviceParameterSet) unknown).getProductName());
		// Options at or below 255 resolve only for the five GPRS read-outs.
		assertNull(unknown.fetchDevice(17));
	}
}
