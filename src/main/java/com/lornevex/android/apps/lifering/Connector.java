/*
 * Finds a bonded Bluetooth device whose name contains the "ID" extra and connects or disconnects
 * it through an A2DP proxy. Below SDK 11 the proxy's sink calls are used instead. It also opens an
 * RFCOMM socket on channel 1 and turns the two-byte codes "#p" and "#r" read from it into pressed
 * and released broadcasts. onStartCommand chooses the device and starts connectThread. The control
 * receiver, run directly or by broadcast, then launches ConnectTask, which compares the profile
 * state with turnOn and connects, disconnects or starts listenThread. The fields device, socket,
 * keepListening, useSinkProfile and turnOn are shared between the receivers, the task and the
 * worker threads.
 */
package com.lornevex.android.apps.lifering;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;
import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

/**
 * The Connector service connects a paired Bluetooth device found by name.
 * It connects or disconnects the device through the A2DP service, and opens an
 * RFCOMM socket to a PTT (Push To Talk) button whose input is broadcast as
 * button pressed and released events.
 */
public class Connector extends Service {

	private LifeRingApplication app = LifeRingApplication.getInstance();

	private String logTag = "A2DP_Connect";

	/**
	 * Records whether BluetoothProxy.register succeeded in onStartCommand; while false, the
	 * control receiver fetches the proxy through reflection instead.
	 */
	private boolean proxyReady = false;

	private BluetoothDevice device = null;

	/**
	 * receiverRegistered guards cleanup and onDestroy, so the receivers are unregistered only
	 * once.
	 */
	boolean proxyRegistered = false, receiverRegistered = false;

	/**
	 * Read from the "turnOn" extra. When the device is already connected, true means start
	 * listening instead of disconnecting.
	 */
	private boolean turnOn = false;

	private BluetoothSocket socket;

	/**
	 * Loop condition of listenThread. The destroy action and onDestroy clear it, and an ACL
	 * connect of the matching device sets it again.
	 */
	private boolean keepListening = true;

	private String deviceId, audioDeviceName = "BT_Audio";

	/**
	 * True below SDK 11, where every proxy call goes through its sink variant.
	 */
	public boolean useSinkProfile;

	Context context;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		context = LifeRingApplication.getInstance();

		registerReceivers();
		receiverRegistered = true;
		proxyRegistered = true;
	}

	/**
	 * Build signatures and register receivers for different actions
	 */
	private void registerReceivers() {
		IntentFilter cr = new IntentFilter();
		cr.addAction("com.lornevex.android.apps.lifering.Connector.INTERFACE");
		cr.addAction("com.lornevex.android.apps.lifering.Connector.destroy");
		this.registerReceiver(controlReceiver, cr);

		IntentFilter bf = new IntentFilter();

		bf.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		bf.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
		bf.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
		bf.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		bf.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		context.registerReceiver(bluetoothReceiver, bf);
	}

	/**
	 * Receiver for the service's interface and destroy actions
	 */
	private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;
			BluetoothProxy.A2dpService proxy;

			// Check for null
			if (intent != null) {
				action = intent.getAction();
			}

			// The destroy action stops the read loop, disconnects the tracked device, ignoring
			// failures, and then stops the service.
			if (action != null && action.contains("com.lornevex.android.apps.lifering.Connector.destroy")) {
				keepListening = false;
				try {
					disconnectDevice(device);
				} catch (Exception e) {}
				cleanup();
			} else {
				// check if the A2DP service has been registered and is ready
				if (useSinkProfile || !proxyReady) {
					// Setup proxy
					proxy = getA2dpService();
					// Stored in the static field so that disconnectDevice and ConnectTask use the
					// same proxy.
					BluetoothProxy.a2dpService = proxy;
				} else {
					proxy = BluetoothProxy.a2dpService;
				}

				// Check current connection state
				try {
					// Get bluetooth connection state
					boolean stateOK = proxy != null
							&& (useSinkProfile ? proxy.getSinkState(device)
									: proxy.getConnectionState(device)) == BluetoothProfile.STATE_DISCONNECTED;
					if (stateOK) {
						Toast.makeText(
								Connector.this.context,
								getString(R.string.Connecting)
										+ "  "
										+ (deviceId != null ? deviceId
												: ""), Toast.LENGTH_SHORT)
								.show();
					} else if (!turnOn) {
						Toast.makeText(
								Connector.this.context,
								getString(R.string.Disconnecting)
										+ "  "
										+ (deviceId != null ? deviceId
												: ""), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// The connect task runs whatever the toast outcome, and it decides what to do from
				// the current state.
				startConnectTask(deviceId);
			}
		}
	};

	/**
	 * Reconnects the PTT socket when the device's link comes up and
	 * disconnects the device when its link or profile goes down
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action != null) {
					Bundle extras;
					StringBuffer message = new StringBuffer();
					BluetoothDevice rdevice = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (rdevice != null) {
						message.append(rdevice.getName());
					}

					if (action
							.contains("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
							|| action
									.contains("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
						extras = intent.getExtras();
						// The state extra is read only for the two headset profile actions, and a
						// disconnect follows only for the tracked device.
						int state = extras.getInt("android.bluetooth.profile.extra.STATE");
						BluetoothDevice device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if (extras != null && device != null && device.equals(Connector.this.device)) {
							if (state == 10 || state == 0) {
								disconnectDevice(device);
							}
						}
					} else if (action
							.contains(BluetoothDevice.ACTION_ACL_CONNECTED)
							&& message.toString().toLowerCase()
									.contains(deviceId.toLowerCase())) {
						keepListening = true;
						// The Thread field is passed as a Runnable, so each event runs its run
						// method on a new thread and the field object itself is never started.
						new Thread(connectThread).start();
					} else if (action
							.contains(BluetoothDevice.ACTION_ACL_DISCONNECTED)
							&& message.toString().toLowerCase()
									.contains(deviceId.toLowerCase())) {
						disconnectDevice(rdevice);
					}
				}
			} catch (Exception e) {}

		}
	};

	private void startConnectTask(String name) {
		new ConnectTask().execute(name);
	}

	/**
	 * Attempt to disconnect the device provided
	 * 
	 * @param rdevice the device to disconnect
	 */
	public void disconnectDevice(BluetoothDevice rdevice) {
		// Does nothing until a proxy is stored in BluetoothProxy.a2dpService. After a disconnect,
		// the application recomputes its audio route.
		try {
			BluetoothProxy.A2dpService proxy = BluetoothProxy.a2dpService;

			if (proxy != null) {
				if (useSinkProfile) {
					proxy.disconnectSink(rdevice);
				} else {
					proxy.disconnect(rdevice);
				}
				app.configureAudioRoute();
			}
		} catch (Exception e) {
			Logger2.debug(logTag,
					"Exception device is null and can't disconnect ");
		}
	}

	/**
	 * Calls createRfcommSocket(1) on the device through reflection and stores the result in
	 * socket. It returns false on any exception, leaving socket unchanged.
	 */
	private boolean createSocket() {
		boolean success = true;
		try {
			if (LifeRingApplication.getInstance().getConfig().isAtLeast(
					AppConstants.LogLevel2.DEBUG))
				Logger2.verbose(logTag,
						"Attempting to create socket with PTT button.");
			// Create a socket for this channel
			Class<?> clazz = device.getClass();
			Class<?>[] paramTypes = new Class<?>[] { Integer.TYPE };
			Method m = clazz.getMethod("createRfcommSocket", paramTypes);
			BluetoothAdapter.getDefaultAdapter();
			Object[] params = new Object[] { Integer.valueOf(1) };
			socket = (BluetoothSocket) m.invoke(device, params);
			if (LifeRingApplication.getInstance().getConfig().isAtLeast(
					AppConstants.LogLevel2.DEBUG))
				Logger2.verbose(logTag, "Socket created with PTT button.");
		} catch (Exception e) {
			Logger2.errorWithThrowable(logTag,
					"Failed to create socket with PTT button.", e);
			success = false;
		}
		return success;
	}

	private Thread listenThread = new Thread() {
		@Override
		public void run() {
			InputStream inputStream = null;
			// Each read is compared as a two-byte code; any other content is logged as unknown
			// input.
			byte[] input = new byte[2];
			try {
				// initialize
				if (socket == null) {
					createSocket();
				}
				app.startBluetoothAudio();
				inputStream = socket.getInputStream();
				if (inputStream != null) {
					if (LifeRingApplication.getInstance().getConfig().isAtLeast(
							AppConstants.LogLevel2.DEBUG))
						Logger2.verbose(logTag, "Listening to input stream...");
					// The loop ends when keepListening is cleared or the stream reports end of
					// input. A read exception clears inputStream so that it is fetched from the
					// socket again.
					while (keepListening) {
						try {
							if (inputStream == null) {
								inputStream = socket.getInputStream();
							}
							if (inputStream.read(input) < 0) {
								break;
							}
							if (input[0] == '#' && input[1] == 'p') {
								// Notify that we started
								LifeRingApplication application = LifeRingApplication
										.getInstance();
								application.sendBroadcast(new Intent(
										"com.lornevex.android.private.ACTION_BTBUTTON_PRESSED"));
							} else if (input[0] == '#' && input[1] == 'r') {
								// Notify that we ended
								LifeRingApplication application = LifeRingApplication
										.getInstance();
								application.sendBroadcast(new Intent(
										"com.lornevex.android.private.ACTION_BTBUTTON_RELEASED"));
							} else {
								Logger2.info(logTag, "Unknown Input from PTT Device: "+ Arrays.toString(input));
							}
						} catch (Exception e) {
							Logger2.errorWithThrowable(logTag,
									"PTT Bluetooth Button -- Failed reading input stream.",
									e);
							// Reopen the stream on the next pass
							inputStream = null;
						}
					}
				}
			} catch (Exception e) {
				Logger2.errorWithThrowable(logTag,
						"PTT Bluetooth Button -- Failed reading input stream.",
						e);
			} finally {
				// On any exit the stream and socket are closed, socket is set to null and the
				// config store is marked disconnected, so the next connectThread run creates a
				// fresh socket.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				socket = null;
				app.getConfigStore().setConnected(false);
			}
		}
	};

	private Thread connectThread = new Thread() {

		@Override
		public void run() {
			boolean ok = createSocket();
			if (ok) {
				try {
					// Waits 2.5 seconds between creating the socket and connecting it; the
					// connected flag is set only after connect returns.
					Thread.sleep(2500);
				} catch (Exception e) {}
				try {
					socket.connect();
					app.getConfigStore().setConnected(true);
					app.startBluetoothAudio();
					Logger2.error(logTag, "Connected to BtSocket");
				} catch (Exception e2) {
					Logger2.errorWithThrowable(logTag,
							"Exception connecting to BtSocket", e2);
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// With no extras, cleanup stops the service, but the method still continues with deviceId
		// as it was from any earlier start.
		Bundle extras = intent.getExtras();
		BluetoothAdapter mBluetoothAdapter;
		if (extras != null) {
			deviceId = extras.getString("ID");
			turnOn = extras.getBoolean("turnOn", false);
		} else {
			Toast.makeText(context, "Oops", Toast.LENGTH_LONG).show();
			cleanup();
		}

		if (deviceId != null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// If the adapter is off, the user is asked to enable it. START_REDELIVER_INTENT lets
			// the system deliver this intent again if the service's process is killed.
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(enableBtIntent);
				return START_REDELIVER_INTENT;
			}

			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				return START_REDELIVER_INTENT;
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();
			try {
				// Picks the first bonded device whose name contains deviceId, ignoring case.
				for (BluetoothDevice dev : pairedDevices) {
					dev.getName();
					if (dev.getName().toUpperCase()
							.contains(deviceId.toUpperCase())) {
						device = dev;
						break;
					}
				}

				useSinkProfile = Build.VERSION.SDK_INT < 11;

				if (device == null) {
					// Make sure everything is really disconnected
					disconnectDevice(device);
					return START_REDELIVER_INTENT;
				}
				// An ID containing "BT_AUDIO", ignoring case, only starts Bluetooth audio and
				// returns before the socket thread and proxy setup.
				if (deviceId.toUpperCase().contains(
						audioDeviceName.toUpperCase())) {
					app.startBluetoothAudio();
					// Further progress halted
					return START_NOT_STICKY;
				}
				// Connect the PTT button with a socket
				new Thread(connectThread).start();
			} catch (Exception e) {
				Logger2.errorWithThrowable(logTag,
						"Failed to look up the paired device.", e);
			}

			// Below SDK 11, short-circuit evaluation skips register and proxyReady stays false.
			// Otherwise proxyReady holds the register result, and only when no registered proxy is
			// available does the control receiver run here to fetch one and start ConnectTask.
			if (useSinkProfile || !(proxyReady = BluetoothProxy.register(context))) {
				controlReceiver.onReceive(null, null);
			}

			proxyRegistered = true;
			if (!receiverRegistered) {
				registerReceivers();
				receiverRegistered = true;
			}
		} else {
			Toast.makeText(context, getString(R.string.NullDevice),
					Toast.LENGTH_LONG).show();
			cleanup();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Clean up any registered components for this class Stop The Service.
	 */
	private void cleanup() {
		// Each registration is released only if its flag is set, and the flags are cleared, so
		// repeated calls do not unregister twice.
		if (receiverRegistered) {
			unregisterReceiver(controlReceiver);
			context.unregisterReceiver(bluetoothReceiver);
			receiverRegistered = false;
		}
		if (proxyRegistered) {
			BluetoothProxy.unregister(context);
			proxyRegistered = false;
		}
		stopSelf();
	}

	/**
	 * Gets the "bluetooth_a2dp" binder from ServiceManager by reflection and converts it with
	 * asInterface from the first nested class of IBluetoothA2dp. This requires that class to be
	 * the stub. Any failure, including a null binder, is logged and yields null.
	 */
	private BluetoothProxy.A2dpService getA2dpService() {
		BluetoothProxy.A2dpService proxy;
		try {
			IBinder binder;
			Class<?> serviceManagerClazz = null;
			serviceManagerClazz = Class
					.forName("android.os.ServiceManager");

			String svcNm = "bluetooth_a2dp";
			Method method_getService = serviceManagerClazz
					.getDeclaredMethod("getService", String.class);
			binder = (IBinder) method_getService.invoke(null, svcNm);

			Logger2.debug("Morgan", "Test2: " + binder.getInterfaceDescriptor());

			Class<?> stubClazz = Class
					.forName("android.bluetooth.IBluetoothA2dp");

			Class<?>[] subClassez = stubClazz.getDeclaredClasses();
			Method method_asInterface = subClassez[0].getDeclaredMethod(
					"asInterface", IBinder.class);
			method_asInterface.setAccessible(true);
			proxy = (BluetoothProxy.A2dpService) method_asInterface.invoke(null, binder);
			return proxy;
		} catch (Exception e) {
			Logger2.error("testbench", "Erroraco!!! " + e.getMessage());
		}
		return null;
	}

	/**
	 * Innerclass for a connect task
	 */
	private class ConnectTask extends AsyncTask<String, Void, Boolean> {

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		@Override
		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(String... deviceName) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();

			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
				BluetoothDevice device = null;
				for (BluetoothDevice dev : pairedDevices) {
					if (dev.getName().toUpperCase()
							.contains(deviceName[0].toUpperCase())) {
						device = dev;
						break;
					}
				}

				if (device == null) {
					disconnectDevice(device);
					return false;
				}

				BluetoothProxy.A2dpService proxy = BluetoothProxy.a2dpService;
				// Log the device priority, then connect or disconnect
				// according to the current device state
				try {
					Logger2.debug(logTag, "Here: "
							+ (useSinkProfile ? proxy.getSinkPriority(device)
									: proxy.getPriority(device)));
					// If the device is disconnected, it is connected and listened to; the non-sink
					// path listens only when connect returns true. If it is connected, it is
					// disconnected unless turnOn is set, in which case only listening starts.
					if (proxy != null) {
						if (useSinkProfile) {
							if (proxy.getSinkState(device) == BluetoothProfile.STATE_DISCONNECTED) {
								proxy.connectSink(device);
								new Thread(listenThread).start();
							} else {
								if (!turnOn) {
									proxy.disconnectSink(device);
								} else {
									new Thread(listenThread).start();
								}
							}
						} else {
							if (proxy.getConnectionState(device) == BluetoothProfile.STATE_DISCONNECTED) {
								if (proxy.connect(device)) {
									app.startBluetoothAudio();
									new Thread(listenThread).start();
								}
							} else {
								if (!turnOn) {
									proxy.disconnect(device);
								} else {
									new Thread(listenThread).start();
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e(logTag, "Error " + e.getMessage());
				}
			} else {
				// False only when the adapter is missing or disabled, or when no device matches.
				// Proxy failures still return true.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean deviceConnected) {
			super.onPostExecute(deviceConnected);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public void onDestroy() {
		// Clearing the flag and closing the socket ends listenThread: the loop checks the flag
		// after its blocked read fails.
		keepListening = false;
		if (receiverRegistered) {
			unregisterReceiver(controlReceiver);
			context.unregisterReceiver(bluetoothReceiver);
			receiverRegistered = false;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {}
			socket = null;
		}
		super.onDestroy();
	}

}
