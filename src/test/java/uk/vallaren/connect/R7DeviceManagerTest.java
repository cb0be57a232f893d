package uk.vallaren.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.fail;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.location.Location;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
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
import uk.vallaren.connect.listener.ConnectionListener;
import uk.vallaren.connect.listener.MessageListener;
import uk.vallaren.connect.type.ActivationState;
import uk.vallaren.connect.type.CommandActionRequestType;
import uk.vallaren.connect.type.CommandType;
import uk.vallaren.connect.type.ConnectionState;
import uk.vallaren.connect.type.DeviceError;
import uk.vallaren.connect.type.LockState;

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

	static class Link implements ConnectionListener {
		DeviceSession session;
		Integer battery;
		Location position;
		public void onReady() { }
		public void onConnected(DeviceSession s, ActivationState a, LockState l) { session = s; }
		public void onConnectionStateChanged(ConnectionState n, ConnectionState o) { }
		public void onDisconnected() { }
		public void onError(DeviceError error) { }
		public void onNameChanged(String name) { }
		public void onLockStateChanged(LockState lockState) { }
		public void onBatteryUpdated(int level, Date time) { battery = level; }
		public void onCreditUpdated(int credit) { }
		public void onDeviceInfoUpdated(DeviceInfo info) { }
		public void onCommandReceived(CommandType commandType) { }
		public void onSerialDump(byte[] payload) { }
		public void onTrackerStatus(int first, int second) { }
		public void onPositionUpdated(Location location) { position = location; }
		public void onUsageTimeout() { }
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
	public void behindTheKeyCheckItConnectsAsksTheDeviceAndDecodesItsPosition() {
		R7DeviceManager manager = manager();
		Link link = new Link();
		manager.connectionListener = new WeakReference<ConnectionListener>(link);
		String address = "CC:CC:CC:00:00:01";
		TrackerDevice tracker = new TrackerDevice("TS 1.10.00", 87);
		BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(remote).setName("RockFLEET");
		shadowOf(remote).setGattConnectionInterceptor(tracker);
		// what registerApplication starts once a key has passed; no key is made here
		manager.startRegistered((short) 5);
		manager.connect(address);
		ShadowLooper.idleMainLooper();
		BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
		shadowOf(gatt).notifyConnection(address);
		ShadowLooper.idleMainLooper();
		try {
			assertTrue(manager.isConnected());
			assertEquals("RockFLEET", ((DeviceParameterSet) link.session).getProductName());
			// the battery request went out framed for this application, and its answer made the manager read the level
			boolean asked = false;
			for (byte[] request : tracker.requests) {
				asked |= request[2] == CommandType.R7CommandTypeActionRequest.ordinal() && request[8] == 5
						&& request[11] == CommandActionRequestType.R7CommandActionRequestTypeBatteryUpdate.ordinal();
			}
			assertTrue(asked);
			assertEquals(Integer.valueOf(87), link.battery);

			tracker.reportPosition(59.91, 10.75, 23.5);
			ShadowLooper.idleMainLooper();
			assertEquals(59.91, link.position.getLatitude(), 1e-6);
			assertEquals(10.75, link.position.getLongitude(), 1e-6);
			assertEquals(23.5, link.position.getAltitude(), 1e-6);
		} finally {
			manager.disconnect();
			ShadowLooper.idleMainLooper();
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
