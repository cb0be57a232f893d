package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.vallaren.connect.device.DeviceSession;

/** The firmware questions the tracker code asks about a connected device. */
public class CapabilityCheckerTest {

	private static DeviceSession device(String firmware) {
		return new DeviceSession(null, "R7", firmware);
	}

	@Test
	public void tsFirmwareGatesOnItsVersion() {
		assertTrue(CapabilityChecker.isSupported(device("TS 1.03.00"), DeviceCapabilityType.DeviceCapabilityTypeGeofence));
		assertFalse(CapabilityChecker.isSupported(device("TS 1.02.99"), DeviceCapabilityType.DeviceCapabilityTypeGeofence));
		// a capability offered only below a version
		assertTrue(CapabilityChecker.isSupported(device("TS 1.00.15"), DeviceCapabilityType.DeviceCapabilityTypeUnlockedFirmwareUpdate));
		assertFalse(CapabilityChecker.isSupported(device("TS 1.00.16"), DeviceCapabilityType.DeviceCapabilityTypeUnlockedFirmwareUpdate));
	}

	@Test
	public void versionsWithoutTwoDotsCountAsZero() {
		assertFalse(CapabilityChecker.isSupported(device("TS 1.03"), DeviceCapabilityType.DeviceCapabilityTypeGeofence));
		assertTrue(CapabilityChecker.isSupported(device("TS 1.03"), DeviceCapabilityType.DeviceCapabilityTypeUnlockedFirmwareUpdate));
	}

	@Test
	public void familiesUseTheirOwnTablesAndOthersGetNothing() {
		assertTrue(CapabilityChecker.isSupported(device("GF 2.02.00"), DeviceCapabilityType.DeviceCapabilityTypeContinuous));
		assertFalse(CapabilityChecker.isSupported(device("GF 2.03.00"), DeviceCapabilityType.DeviceCapabilityTypeContinuous));
		assertFalse(CapabilityChecker.isSupported(device("ts 1.03.00"), DeviceCapabilityType.DeviceCapabilityTypeGeofence));
		assertFalse(CapabilityChecker.isSupported(null, DeviceCapabilityType.DeviceCapabilityTypeGeofence));
	}
}
