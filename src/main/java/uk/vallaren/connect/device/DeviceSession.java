package uk.vallaren.connect.device;

import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import uk.vallaren.connect.R7DeviceManager;

/**
 * Provides ability to interface with various different trackers
 */

public class DeviceSession {
    protected ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    private R7DeviceManager callback;
    private String name;

    public DeviceSession(R7DeviceManager callback, String shortName, String name) {
        new ArrayList<>();
        this.callback = callback;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the first device with this index is read; an unmatched index logs and reads nothing.
     */
    protected void handleRequest(int index) {
        DeviceInfo device = findByIndex(index);
        if (device != null) {
            callback.readCharacteristic(device.getUuid());
        } else {
            Log.i("CONNECTDEVICE","UNKNOWN IN REQUEST");
        }
    }

    /**
     * An unknown UUID is ignored, with no signal to the caller.
     */
    public void activate(UUID uuid) {
        DeviceInfo device = findByUuid(uuid);
        if (device != null) {
            device.setConnected(true);
        }
    }

    /**
     * Asks the device for the value of every entry of the session.
     */
    public void onConnected() {
        for (DeviceInfo device : devices) {
            handleRequest(device.getIndex());
        }
    }

    /**
     * Hands the data to the device with this UUID; an unknown UUID is ignored.
     */
    public void sendData(UUID uuid, byte[] data) {
        DeviceInfo device = findByUuid(uuid);
        if (device != null) {
            device.parseData(data);
        }
    }

    public DeviceInfo fetchDevice(int uuid) {
        return findByIndex(uuid);
    }

    /**
     * First match wins. A null argument gives null, but a stored device with a null UUID throws.
     */
    public DeviceInfo findByUuid(UUID uuid) {
        for (DeviceInfo device : devices) {
            if (device.getUuid().equals(uuid)) {
                return device;
            }
        }
        return null;
    }

    /**
     * A plain session has nothing to ask the device again.
     */
    public void reset() {
    }

    /**
     * Returns the live list, so caller changes alter what the finders search.
     */
    public ArrayList<DeviceInfo> getDevices() {
        return devices;
    }

    public DeviceInfo findByIndex(int index) {
        for (DeviceInfo device : devices) {
            if (device.getIndex() == index) {
                return device;
            }
        }
        return null;
    }

}
