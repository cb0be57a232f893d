package com.lornevex.android.apps.lifering.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Serial (SPP) link to the paired "MOD" Bluetooth device. create() returns null when Bluetooth is
 * off or no paired device has "MOD" in its name.
 */
public class ModSocketHelper {

	private static final String logTag = "ModSocketHelper";
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static BluetoothSocket create(boolean secure) {
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null || !adapter.isEnabled()) {
				return null;
			}
			BluetoothDevice device = findDevice(adapter.getBondedDevices());
			if (device == null) {
				return null;
			}
			return secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
					: device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException | SecurityException e) {
			Logger2.error(logTag, "MOD socket: " + e.getMessage());
			return null;
		}
	}

	static BluetoothDevice findDevice(Set<BluetoothDevice> bonded) {
		if (bonded == null) {
			return null;
		}
		for (BluetoothDevice device : bonded) {
			String name = device.getName();
			if (name != null && name.toUpperCase().contains("MOD")) {
				return device;
			}
		}
		return null;
	}

	/** Connects the socket; false when it is null or the connection fails. */
	public static boolean connect(BluetoothSocket socket) {
		if (socket == null) {
			return false;
		}
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter != null) {
				adapter.cancelDiscovery();
			}
			socket.connect();
			return true;
		} catch (IOException | SecurityException e) {
			Logger2.error(logTag, "MOD connect: " + e.getMessage());
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			return false;
		}
	}
}
