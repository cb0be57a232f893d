package com.lornevex.android.apps.lifering;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import java.lang.reflect.Method;

/**
 * The A2DP profile service that Connector drives: registered through the adapter's profile proxy,
 * held in a2dpService while connected. The "sink" calls address the remote audio sink, which is
 * the same profile connection here.
 */
final class BluetoothProxy {
	/** The connection calls Connector makes on the A2DP profile. */
	interface A2dpService {
		int getConnectionState(BluetoothDevice device) throws RemoteException;

		boolean connect(BluetoothDevice device) throws RemoteException;

		boolean disconnect(BluetoothDevice device) throws RemoteException;

		int getPriority(BluetoothDevice device) throws RemoteException;

		int getSinkState(BluetoothDevice device) throws RemoteException;

		boolean connectSink(BluetoothDevice device) throws RemoteException;

		boolean disconnectSink(BluetoothDevice device) throws RemoteException;

		int getSinkPriority(BluetoothDevice device) throws RemoteException;
	}

	static A2dpService a2dpService;
	private static BluetoothA2dp profile;

	private static final BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int id, BluetoothProfile proxy) {
			if (id == BluetoothProfile.A2DP && proxy instanceof BluetoothA2dp) {
				profile = (BluetoothA2dp) proxy;
				a2dpService = new PlatformA2dp(profile);
				// Connector connects its device once the interface is ready
				LifeRingApplication.getInstance().sendBroadcast(new Intent("com.lornevex.android.apps.lifering.Connector.INTERFACE"));
			}
		}

		@Override
		public void onServiceDisconnected(int id) {
			if (id == BluetoothProfile.A2DP) {
				profile = null;
				a2dpService = null;
			}
		}
	};

	private BluetoothProxy() {
	}

	/** Asks for the A2DP profile; false when there is no adapter or the request is refused. */
	static boolean register(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.getProfileProxy(context, listener, BluetoothProfile.A2DP);
	}

	static void unregister(Context context) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && profile != null) {
			adapter.closeProfileProxy(BluetoothProfile.A2DP, profile);
		}
		profile = null;
		a2dpService = null;
	}

	/** The platform profile; connect, disconnect and the priority are its system calls. */
	private static final class PlatformA2dp implements A2dpService {
		private final BluetoothA2dp a2dp;

		PlatformA2dp(BluetoothA2dp a2dp) {
			this.a2dp = a2dp;
		}

		private Object call(String name, BluetoothDevice device) throws RemoteException {
			try {
				Method method = BluetoothA2dp.class.getMethod(name, BluetoothDevice.class);
				return method.invoke(a2dp, device);
			} catch (Exception e) {
				throw new RemoteException(name + ": " + e);
			}
		}

		@Override
		public int getConnectionState(BluetoothDevice device) {
			return a2dp.getConnectionState(device);
		}

		@Override
		public boolean connect(BluetoothDevice device) throws RemoteException {
			return Boolean.TRUE.equals(call("connect", device));
		}

		@Override
		public boolean disconnect(BluetoothDevice device) throws RemoteException {
			return Boolean.TRUE.equals(call("disconnect", device));
		}

		@Override
		public int getPriority(BluetoothDevice device) throws RemoteException {
			Object value = call("getConnectionPolicy", device);
			return value instanceof Integer ? (Integer) value : -1;
		}

		@Override
		public int getSinkState(BluetoothDevice device) {
			return getConnectionState(device);
		}

		@Override
		public boolean connectSink(BluetoothDevice device) throws RemoteException {
			return connect(device);
		}

		@Override
		public boolean disconnectSink(BluetoothDevice device) throws RemoteException {
			return disconnect(device);
		}

		@Override
		public int getSinkPriority(BluetoothDevice device) throws RemoteException {
			return getPriority(device);
		}
	}
}
