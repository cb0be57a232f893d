package uk.vallaren.connect;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import uk.vallaren.connect.type.CommandType;
import unnamed.CommandBatch;
import unnamed.FrameAssembler;

/**
 * A plain satellite tracker behind Robolectric's Bluetooth LE shadows. On a new GATT connection it
 * offers the tracker's characteristics; every command written to it (in frames of up to 20 bytes)
 * is kept in requests and answered with an action response, framed back through the receive
 * characteristic; reportPosition notifies a position in the revised format. It stands between
 * the GATT shadow and the manager's callback, passing the link events on as the platform does.
 */
class TrackerDevice extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	static final UUID WRITE = UUID.fromString("cf17c69c-9d80-4ffb-8fa3-f81a83170cef");
	static final UUID RECEIVE = UUID.fromString("d0701859-7e41-47b1-af19-fb305f98ab51");
	static final UUID ALERT = UUID.fromString("4de3e821-2f25-4da0-b696-d06f81f46a52");
	static final UUID OUTBOX = UUID.fromString("a7a6f930-1ad0-4a68-9d85-1228fc3e5c19");
	static final UUID FIRMWARE = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	static final UUID LOCATION = UUID.fromString("d6f3af9a-cea4-4220-a7ee-8eced1534af3");
	static final UUID BATTERY = UUID.fromString("8c0a3f8b-fccb-482a-8406-e6ad57b324f4");
	static final UUID MAILBOX = UUID.fromString("c7de1b97-882d-4c52-9a79-8f87bd9a9a4f");
	static final UUID MAILBOX_READY = UUID.fromString("0e1cc964-da87-4ba7-9490-05045b1d06ab");
	static final UUID PROFILE = UUID.fromString("3022c979-a94b-47c6-ad0d-ac1daa39114d");

	/** Every complete command the device received, as written. */
	final List<byte[]> requests = new ArrayList<byte[]>();

	private final String firmware;
	private final int battery;
	private final FrameAssembler written = new FrameAssembler();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final BluetoothGattService service = new BluetoothGattService(
			UUID.fromString("00000000-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;

	TrackerDevice(String firmware, int battery) {
		this.firmware = firmware;
		this.battery = battery;
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		this.gatt = gatt;
		add(FIRMWARE, firmware.getBytes(StandardCharsets.US_ASCII));
		add(WRITE, new byte[0]);
		add(RECEIVE, new byte[0]);
		add(ALERT, new byte[] { 0 });
		add(OUTBOX, new byte[8]);
		add(LOCATION, new byte[0]);
		add(BATTERY, new byte[] { (byte) battery });
		add(MAILBOX, new byte[] { 0 });
		add(MAILBOX_READY, new byte[] { 0 });
		add(PROFILE, new byte[] { 0 });
		ShadowBluetoothGatt link = shadowOf(gatt);
		link.addDiscoverableService(service);
		app = link.getGattCallback();
		link.setGattCallback(this);
	}

	private void add(UUID uuid, byte[] value) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.setValue(value);
		service.addCharacteristic(c);
	}

	/** Notifies a fix: latitude and longitude in 1e-7 degree, altitude in cm, speed, course and time. */
	void reportPosition(double latitude, double longitude, double altitude) {
		ByteBuffer fix = ByteBuffer.allocate(20);
		fix.putInt((int) Math.round(latitude * 1e7));
		fix.putInt((int) Math.round(longitude * 1e7));
		fix.putInt((int) Math.round(altitude * 100));
		fix.putShort((short) 0);
		fix.putShort((short) 0);
		fix.putInt((int) (System.currentTimeMillis() / 1000));
		notifyValues(LOCATION, Arrays.asList(fix.array()), 0);
	}

	/** Each value goes out after the manager has taken the one before it (it reads the characteristic later). */
	private void notifyValues(final UUID uuid, final List<byte[]> values, final int next) {
		if (next >= values.size()) {
			return;
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
				c.setValue(values.get(next));
				app.onCharacteristicChanged(gatt, c);
				notifyValues(uuid, values, next + 1);
			}
		});
	}

	/** An action response: the request's device id and index, the action in the identifier's high byte, status 1. */
	private void answer(byte[] request) {
		ByteBuffer in = ByteBuffer.wrap(request);
		in.position(3);
		long deviceId = 0;
		for (int i = 0; i < 5; i++) {
			deviceId = (deviceId << 8) | (in.get() & 0xff);
		}
		short index = in.get();
		int action = request[11] & 0xff;
		byte[] response = CommandBatch.encode(CommandType.R7CommandTypeActionRequest, deviceId, index,
				(short) (action << 8), new byte[] { 1 });
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 0; i < response.length; i += CommandBatch.FRAME_SIZE) {
			frames.add(Arrays.copyOfRange(response, i, Math.min(response.length, i + CommandBatch.FRAME_SIZE)));
		}
		notifyValues(RECEIVE, frames, 0);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
		app.onCharacteristicWrite(g, c, status);
		if (WRITE.equals(c.getUuid())) {
			written.append(c.getValue());
			byte[] request = written.takeMessage();
			if (request != null) {
				requests.add(request);
				if (request[2] == CommandType.R7CommandTypeActionRequest.ordinal()) {
					answer(request);
				}
			}
		}
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
		app.onConnectionStateChange(g, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		app.onServicesDiscovered(g, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
		// the platform also calls the older form, which the manager implements
		app.onCharacteristicRead(g, c, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
		app.onCharacteristicRead(g, c, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, android.bluetooth.BluetoothGattDescriptor d, int status) {
		app.onDescriptorWrite(g, d, status);
	}
}
