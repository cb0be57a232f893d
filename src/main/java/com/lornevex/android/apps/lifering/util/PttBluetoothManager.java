/*
 * Finds a bonded Bluetooth device whose name matches the configured PTT device name and opens an
 * RFCOMM socket on channel 1 to it. It then reads two-byte messages from that socket and
 * broadcasts a pressed or released intent for #p and #r. The constructor searches the bonded
 * devices. If none matches, it starts discovery and registers LifeRingMain's found-device
 * receiver; setDevice sets a device and runs the connect steps. handleA2dp, given an A2DP
 * interface and a connected device, connects audio, starts Bluetooth audio and starts the input
 * thread. stop clears the running flag and closes the socket.
 */
package com.lornevex.android.apps.lifering.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.IBluetoothA2dp;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lornevex.android.apps.lifering.AppConstants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.LifeRingMain;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Manager for the Bluetooth connection to a PTT (push-to-talk) button device.
 */
public class PttBluetoothManager {

	public static final String logTag = AppConstants.appTag;
	
	/**
	 * Checked once per two-byte message in the input loop.
	 */
	private boolean running = true;

	private BluetoothSocket socket;
	private BluetoothAdapter adapter;
	private BluetoothDevice pttDevice;

	/**
	 * Read once when the class loads, so the application instance and its config must exist before
	 * this class is first used.
	 */
	public static final String pttDeviceName = LifeRingApplication.getInstance().getConfig().getPttDeviceName();
	public static boolean verbose = false;
	private boolean debug = false;					// enables logging
	/**
	 * Set only after socket.connect succeeds; handleA2dp requires it before connecting audio.
	 */
	private boolean connected = false;
	private IBluetoothA2dp a2dp = null;
	
	/**
	 * Thread reading the Bluetooth input stream and broadcasting events based on 
	 * the input received.
	 */
	private Thread inputThread = new Thread() {

		@Override
		public void run() {
			try {
				final InputStream inStream = socket.getInputStream();
				if (inStream == null)
           				return;
				if (debug)
					Logger2.verbose(logTag, "Listening to input stream...");
				// Sync is enabled as soon as the stream is obtained, before any message is read;
				// stop disables it again.
				LifeRingApplication.getInstance().setSyncEnabled(true);
				while (running) {
					final byte[] msgData = new byte[2];
					// readFully blocks until both bytes arrive. It throws EOFException, an
					// IOException, if the stream ends first, which ends the loop through the catch
					// below.
					new DataInputStream(inStream).readFully(msgData);
					if (msgData[0] == '#' && msgData[1] == 'p') {			// PTT pressed.
						LifeRingApplication.getInstance().sendBroadcast(
					 			new Intent("com.lornevex.android.private.ACTION_BTBUTTON_PRESSED"));
					} else if (msgData[0] == '#' && msgData[1] == 'r') {	// PTT released.
						LifeRingApplication.getInstance().sendBroadcast(
					 			new Intent("com.lornevex.android.private.ACTION_BTBUTTON_RELEASED"));
					} else
						Logger2.info(logTag, "Unknown Input from PTT Device: "
								+ msgData);
				}
			} catch (IOException e) {
				Logger2.errorWithThrowable(logTag,
						"PTT Bluetooth Button -- Failed reading input stream.",
						e);
			}
		}
	};

	/**
	 * Create a socket with the PTT device and mark it as connected
	 * once a device is known.
	 */
	private Thread connectThread = new Thread() {
		@Override
		public void run() {
			if (createSocket()) {
				try {
					// An ongoing discovery scan is cancelled first because it slows an RFCOMM
					// connect.
					if (adapter.isDiscovering()) {
						adapter.cancelDiscovery();
					}
					
					Logger2.verbose(logTag, "Attempting to CONNECT socket with PTT button.");

					if (pttDevice != null) {
						socket.connect();
						connected = true;
						LifeRingApplication.getInstance().getConfigStore().setConnected(true);
					}

				} catch (Exception ex) {
					Logger2.errorWithThrowable(logTag, "Failed to connect to socket with PTT button.", ex);
				}
			}
		}
	};

	private boolean createSocket() {
		try {
			if (debug)
				Logger2.verbose(logTag, "Attempting to create socket with PTT button.");
			
			// createRfcommSocket(int) is looked up by reflection and called with channel 1. Any
			// failure, including a null device, is logged and makes this return false.
			socket = (BluetoothSocket)pttDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class}).invoke(pttDevice, 1);
			
			if(debug)
				Logger2.verbose(logTag, "Socket created with PTT button.");	
			return true;
		} catch (Exception e) {
			Logger2.errorWithThrowable(logTag, "Failed to create socket with PTT button.", e);
		}
		return false;
	}

	/**
	 * Public class constructor
	 */
	public PttBluetoothManager() {
		// Service connection to the A2DP Service
		new ServiceConnection() {
			@Override
			public void onServiceConnected(final ComponentName className, final IBinder service) {
				setA2dp(IBluetoothA2dp.Stub.asInterface(service));
				handleA2dp();
			}
			@Override
			public void onServiceDisconnected(final ComponentName componentName) {
				if (pttDevice != null) {
					connected = false;				
					handleA2dp();
				}
			}
	    };
		discoverDevice();
	}

	private void discoverDevice() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			Set<BluetoothDevice> deviceList = adapter.getBondedDevices();
			for (BluetoothDevice device : deviceList) {
				// Names are compared ignoring case and surrounding spaces; the first match is used
				// and the loop stops.
				if (device.getName().toLowerCase().trim().equals(pttDeviceName.toLowerCase().trim())) {
					if (debug)
						Logger2.verbose(logTag, "PTT device found already bonded.");
					pttDevice = device;
					connectThread.run();
					break;
				}
			}
		
			if (pttDevice == null) {
				if (debug)
					Logger2.verbose(logTag, "PTT device not found. Starting discovery.");
				// The found-device receiver is registered only if discovery actually started.
				if (adapter.startDiscovery()) {
					LifeRingApplication.getInstance().registerReceiver(LifeRingMain.bluetoothFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
				}
			}
		} catch (final Exception e) {
			Logger2.errorWithThrowable(logTag, "Failed to look up the PTT device.", e);
		}
	}

	/**
	 * Handle the action to take based on the state of the Bluetooth PTT device
	 */
	protected void handleA2dp() {
		if (a2dp == null) {
			return;
		}
		// When the device is set but not connected, the A2DP interface is dropped, so later calls
		// return early until setA2dp is called again.
		if (connected && pttDevice != null) {
			try {
				// connectSink is hidden API, absent from the public interface: called by name.
				a2dp.getClass().getMethod("connectSink", BluetoothDevice.class).invoke(a2dp, pttDevice);
				LifeRingApplication.getInstance().startBluetoothAudio();
				Logger2.verbose(logTag, "Socket connected.");
				inputThread.start();
			} catch (final Exception e) {
				Logger2.error("handleIbta()", "connectSink error: " + e.getMessage());
			}
		} else if (!connected && pttDevice != null) {
			a2dp = null;
		}
	}
	
	/**
	 * @param device the Bluetooth device to set
	 */
	public void setDevice(final BluetoothDevice device) {
		this.pttDevice = device;
		connectThread.run();
	}

	public void setA2dp(final IBluetoothA2dp a2dp) {
		this.a2dp = a2dp;
	}

	/**
	 * The socket is closed so that a read blocked in the loop returns and the loop exits.
	 */
	public void stop() {
		running = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Logger2.errorWithThrowable(logTag, "Failed to close socket with PTT button.", e);
			}
		}
		// Sync and the config store's connected flag are cleared even if closing the socket
		// failed.
		LifeRingApplication.getInstance().setSyncEnabled(false);
		LifeRingApplication.getInstance().getConfigStore().setConnected(false);
	}
}
