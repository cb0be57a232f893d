package uk.vallaren.connect.listener;

import java.util.Map;

/**
 * GPRS settings read from and written to the device.
 */
public interface SettingsListener {
    void onGprsConfigReceived(Map<Integer, String> config);

    void onGprsConfigSet();
}
