package uk.vallaren.connect.listener;

import android.location.Location;

import java.util.Date;

import uk.vallaren.connect.device.DeviceInfo;
import uk.vallaren.connect.device.DeviceSession;
import uk.vallaren.connect.type.ActivationState;
import uk.vallaren.connect.type.CommandType;
import uk.vallaren.connect.type.ConnectionState;
import uk.vallaren.connect.type.DeviceError;
import uk.vallaren.connect.type.LockState;

/**
 * Link events of the connected device, called on the main thread.
 */
public interface ConnectionListener {
    void onReady();

    void onConnected(DeviceSession session, ActivationState activationState, LockState lockState);

    void onConnectionStateChanged(ConnectionState newState, ConnectionState oldState);

    void onDisconnected();

    void onError(DeviceError error);

    void onNameChanged(String name);

    void onLockStateChanged(LockState lockState);

    void onBatteryUpdated(int level, Date time);

    void onCreditUpdated(int credit);

    void onDeviceInfoUpdated(DeviceInfo info);

    void onCommandReceived(CommandType commandType);

    void onSerialDump(byte[] payload);

    void onTrackerStatus(int first, int second);

    void onPositionUpdated(Location location);

    void onUsageTimeout();
}
