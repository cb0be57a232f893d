package unnamed;

import uk.vallaren.connect.R7DeviceManager;
import uk.vallaren.connect.device.DeviceParameterSet;
import uk.vallaren.connect.device.DeviceSession;

/**
 * Makes the session for a connected device; its name is the firmware string, which the capability checks read.
 */
public final class DeviceSessionFactory {
  private DeviceSessionFactory() {}

  public static DeviceSession create(String deviceName, String firmware, R7DeviceManager manager) {
    return new DeviceParameterSet(manager, deviceName, firmware);
  }
}
