package uk.vallaren.connect.listener;


/**
 * Device scan events.
 */
public interface MessageListener {
    void onScanStarted();

    void onScanStopped();

    void onDeviceDiscovered(String address, String name);

    void onDeviceUpdated(String address, String name, int rssi);
}
