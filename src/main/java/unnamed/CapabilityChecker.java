/*
 * Decides whether a connected device's firmware supports a given capability, using only the name
 * held by its device session. isSupported reads the name's leading prefix ("TS", "YB3" or "GF") to
 * choose a firmware family, then hands off to that family's table method. Each table turns the
 * same name into an integer through parseVersion. It then compares that integer with a threshold
 * for the capability, or gives a fixed true or false for that family. The class keeps no state, so
 * its methods may be called in any order from any caller.
 */
package unnamed;

import com.google.common.base.CharMatcher;
import com.google.common.primitives.Ints;

import uk.vallaren.connect.device.DeviceSession;

/**
 * All methods are static and return boxed Boolean values, but every path here returns a literal
 * true or false, so none of them yields null.
 */
public class CapabilityChecker {

    /**
     * True only for a non-null session whose name begins with "TS". startsWith is case-sensitive,
     * so a name like "ts1.02.00" is not matched.
     */
    public static Boolean isTsFirmware(DeviceSession deviceSession) {
        // The null and empty checks run first, so startsWith is never called on a null name.
        if (deviceSession != null && !Strings.isNullOrEmpty(deviceSession.getName())) {
            if (deviceSession.getName().startsWith("TS")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the name prefix: "TS" names go to supportsYb3, "YB3" names to
     * supportsYb3Legacy and "GF" names to supportsGf. The three prefixes begin with different
     * letters, so at most one family can match, and the order of the tests does not change the
     * result.
     */
    public static Boolean isSupported(DeviceSession deviceSession, DeviceCapabilityType deviceCapabilityType) {
        // The private table methods call getName() with no null check. They depend on this
        // dispatch, because each prefix test has already confirmed a non-null, non-empty name.
        if (isTsFirmware(deviceSession)) {
            return supportsYb3(deviceSession, deviceCapabilityType);
        } else if (isYb3Firmware(deviceSession)) {
            return supportsYb3Legacy(deviceSession, deviceCapabilityType);
        } else if (isGfFirmware(deviceSession)) {
            return supportsGf(deviceSession, deviceCapabilityType);
        }
        // A null session, a null or empty name, or any other prefix gives false for every
        // capability.
        return false;
    }

    // Drops the family prefix and spaces; a version with exactly two dots is read as one number
    // with the dots removed, anything else gives 0.
    private static Integer parseVersion(String version) {
        // replace removes every occurrence of each tag, not just a leading one. Spaces are dropped
        // too, so "TS 1.05.12" and "TS1.05.12" both become "1.05.12".
        String firmwareString = version.replace("YB3", "")
                .replace("TS", "")
                .replace("GF", "")
                .replace(" ", "");

        // The digit groups are joined as they stand: "1.05.12" becomes "10512" and parses to
        // 10512, while "1.5.12" becomes 1512. Every threshold in the tables is compared against
        // this joined form.
        if (CharMatcher.is('.').countIn(firmwareString) == 2) {
            Integer value = Ints.tryParse(CharMatcher.is('.').removeFrom(firmwareString));
            // Ints.tryParse returns null rather than throwing when the remaining text is not a
            // number or does not fit in an int, for example "1.a.0". That case is folded into 0.
            if (value == null) {
                return 0;
            }
            return value;
        }
        // Zero is below every >= threshold in the tables, so an unrecognised version is denied
        // those capabilities. It still passes the < tests, such as MessageAlignment and
        // Continuous.
        return 0;
    }

    /**
     * True only for a non-null session whose name begins with "YB3". For example, "YB3 3.02.01"
     * matches and "yb3 3.02.01" does not.
     */
    public static Boolean isYb3Firmware(DeviceSession deviceSession) {
        if (deviceSession != null && !Strings.isNullOrEmpty(deviceSession.getName())) {
            if (deviceSession.getName().startsWith("YB3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Threshold table used for names with the "TS" prefix. Each branch returns true when the
     * parsed version is high enough, or else falls through to the shared false at the end.
     * Capability types with no branch here, such as Airborne and FriendlyName, also reach that
     * false.
     */
    private static Boolean supportsYb3(DeviceSession deviceSession, DeviceCapabilityType deviceCapabilityType) {
        // Example: "TS1.03.00" parses to 10300. That unlocks Geofence (>= 10300) but not SerialAPI
        // (>= 10302) or ActivitySense (>= 10400).
        Integer intVersion = parseVersion(deviceSession.getName());
        // InstallUpdateRestart is refused for this family whatever the version. Each capability
        // appears once in this chain, so the order of the branches does not affect any answer.
        if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeInstallUpdateRestart) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGeofence) {
            if (intVersion >= 10300) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeFirmwareRestart) {
            if (intVersion >= 10200) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeChangePin) {
            if (intVersion >= 10200) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeExternalPower) {
            if (intVersion >= 10100) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRawCommands) {
            if (intVersion >= 10200) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSerialAPI) {
            if (intVersion >= 10302) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeActivitySense) {
            if (intVersion >= 10400) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeExternalPowerAvailability) {
            if (intVersion >= 10408) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMobWatcher) {
            if (intVersion >= 10200) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeNotify) {
            if (intVersion >= 10409) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGenericAlerts) {
            if (intVersion >= 10410) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGprs) {
            if (intVersion >= 10512) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMaximet) {
            if (intVersion >= 10504) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeCommsBoard) {
            if (intVersion >= 10511) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeExternalPowerConfigReport) {
            if (intVersion >= 10522) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSerialDump) {
            if (intVersion >= 10522) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeUnlockedFirmwareUpdate) {
            // Unlike most branches, this is an upper bound: 10015 gets true, while 10016 and above
            // get false.
            if (intVersion < 10016) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMessageAlignment) {
            // MessageAlignment is also an upper bound. It holds up to 10521 and stops at 10522,
            // the value at which ExternalPowerConfigReport and SerialDump start.
            if (intVersion < 10522) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMaximetGmx200) {
            if (intVersion >= 10600) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeInputSensitivity) {
            if (intVersion >= 10600) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeWave) {
            if (intVersion >= 10607) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypePolyfence) {
            if (intVersion >= 10700) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGprsConfig) {
            if (intVersion >= 10700) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRevisedFrequency) {
            if (intVersion >= 10800) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeVWTP3) {
            if (intVersion >= 10900) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContextualReporting) {
            if (intVersion >= 11000) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeActivationMode) {
            if (intVersion >= 10905) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeTransmissionFormat) {
            if (intVersion >= 11000) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeFastCellular) {
            if (intVersion >= 10905) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRevisedPositionFormat) {
            if (intVersion >= 11000) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeDaliaFPSO) {
            if (intVersion >= 10904) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGetSetParameters) {
            if (intVersion >= 20700) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeHoverResume) {
            if (intVersion >= 20700) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeVRotateVStall) {
            if (intVersion >= 20800) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeCancelAlertMode) {
            // The chain is not sorted by version: CancelAlertMode needs only 20000, while the
            // branches just before it need 20700 or 20800.
            if (intVersion >= 20000) {
                return true;
            }

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContextReporting) {
            if (intVersion >= 20905) {
                return true;
            }

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeLogTransfer) {
            // Example: "TS3.00.02" parses to exactly 30002, so LogTransfer is granted, while
            // "TS3.00.01" is refused.
            if (intVersion >= 30002) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSelfTest) {
            if (intVersion >= 20812) {
                return true;
            }

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeBranding) {
            // Branding is never offered for this family, whatever the version.
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeWatchMe) {
            if (intVersion >= 20905) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeDistressContext) {
            if (intVersion >= 30110) {
                return true;
            }

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContinuous) {
            // Continuous is an upper bound: versions from 20300 on lose it, and the 0 from an
            // unparsed version keeps it.
            if (intVersion < 20300) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeAwayFromHome) {
            if (intVersion >= 30302) {
                return true;
            }
        }

        // Reached when a threshold is not met, or when the capability type has no branch in this
        // table.
        return false;
    }

    /**
     * True only for a non-null session whose name begins with "GF", with the same null and empty
     * checks as the other family tests.
     */
    public static Boolean isGfFirmware(DeviceSession deviceSession) {
        if (deviceSession != null && !Strings.isNullOrEmpty(deviceSession.getName())) {
            if (deviceSession.getName().startsWith("GF")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Table for "GF" names. The branches up to VWTP3 give a fixed answer without looking at the
     * version, and most branches from ContextualReporting onward compare against a threshold.
     * Every branch returns directly, so the final false serves only types absent from this list,
     * such as FriendlyName.
     */
    private static Boolean supportsGf(DeviceSession deviceSession, DeviceCapabilityType deviceCapabilityType) {
        Integer intVersion = parseVersion(deviceSession.getName());
        if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeInstallUpdateRestart) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGeofence) {
            // These fixed answers ignore intVersion. So a "GF" name whose version fails to parse,
            // giving 0, still gets Geofence and the other fixed true capabilities.
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeFirmwareRestart) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeChangePin) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeExternalPower) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRawCommands) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSerialAPI) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeActivitySense) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeExternalPowerAvailability) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMobWatcher) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeNotify) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGenericAlerts) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGprs) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMaximet) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeCommsBoard) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeExternalPowerConfigReport) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSerialDump) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeUnlockedFirmwareUpdate) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMessageAlignment) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMaximetGmx200) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeInputSensitivity) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeWave) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypePolyfence) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGprsConfig) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRevisedFrequency) {
            return true;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeVWTP3) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContextualReporting) {
            // Example: "GF1.01.00" parses to 10100. That is enough for ContextualReporting,
            // ActivationMode and TransmissionFormat, but not for FastCellular (10200) or
            // RevisedPositionFormat (10300).
            return intVersion >= 10100 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeActivationMode) {
            return intVersion >= 10100 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeTransmissionFormat) {
            return intVersion >= 10100 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeFastCellular) {
            return intVersion >= 10200 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRevisedPositionFormat) {
            return intVersion >= 10300 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeDaliaFPSO) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGetSetParameters) {
            return intVersion >= 20514 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeAirborne) {
            // Airborne has a branch only in this table; TS and YB3 names always fall through to
            // false for it.
            return intVersion >= 20514 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeHoverResume) {
            return intVersion >= 20700 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeVRotateVStall) {
            return intVersion >= 20800 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeCancelAlertMode) {
            return intVersion >= 20000 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContextReporting) {
            return intVersion >= 20805 ? true : false;

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeLogTransfer) {
            return intVersion >= 30000 ? true : false;

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSelfTest) {
            return intVersion >= 20812 ? true : false;

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeBranding) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeWatchMe) {
            return intVersion >= 20805 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeDistressContext) {
            return intVersion >= 30110 ? true : false;

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContinuous) {
            // Upper bound again: 20299 returns true, and 20300 or more returns false.
            return intVersion < 20300 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeAwayFromHome) {
            return intVersion >= 30302 ? true : false;
        }

        // Reached only for capability types with no branch above.
        return false;
    }

    /**
     * Table for "YB3" names, with thresholds mostly in the 30000 range. MobWatcher, CommsBoard,
     * ExternalPowerConfigReport, GprsConfig, VWTP3, ActivationMode, Airborne, HoverResume,
     * VRotateVStall and AwayFromHome have no branch here, so for them it always ends at the final
     * false.
     */
    private static Boolean supportsYb3Legacy(DeviceSession deviceSession, DeviceCapabilityType deviceCapabilityType) {
        // Example: "YB3 3.02.01" becomes "3.02.01" and then 30201. That meets Geofence (>= 30201)
        // but not ActivitySense (>= 30300).
        Integer intVersion = parseVersion(deviceSession.getName());
        if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeInstallUpdateRestart) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGeofence) {
            if (intVersion >= 30201) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeFirmwareRestart) {
            // This branch uses a strict comparison, so 30034 is refused and 30035 is the first
            // accepted value.
            if (intVersion > 30034) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeChangePin) {
            if (intVersion >= 30200) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeExternalPower) {
            if (intVersion >= 30200) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRawCommands) {
            if (intVersion >= 30200) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSerialAPI) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeActivitySense) {
            if (intVersion >= 30300) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeExternalPowerAvailability) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeActivitySense) {
            // Never reached: ActivitySense is already handled above
            if (intVersion >= 30100) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeNotify) {
            if (intVersion >= 30301) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGenericAlerts) {
            if (intVersion >= 30303) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGprs) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMaximet) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSerialDump) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeUnlockedFirmwareUpdate) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMessageAlignment) {
            // Upper bound: MessageAlignment holds below 30309, including the 0 returned when
            // parsing fails.
            if (intVersion < 30309) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeMaximetGmx200) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeInputSensitivity) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeWave) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypePolyfence) {
            if (intVersion >= 30502) {
                return true;
            }

        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeFriendlyName) {
            // FriendlyName has a branch only in this table; TS and GF names always get false for
            // it.
            if (intVersion >= 30504) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRevisedFrequency) {
            if (intVersion >= 30600) {
                return true;
            }
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContextualReporting) {
            // Example: 30800 meets ContextualReporting and CancelAlertMode, and at the same value
            // Continuous, which requires less than 30800, is lost.
            return intVersion >= 30800 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeTransmissionFormat) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeFastCellular) {
            return intVersion >= 30801 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeRevisedPositionFormat) {
            return intVersion >= 30701 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeDaliaFPSO) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeGetSetParameters) {
            return intVersion >= 30911 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeCancelAlertMode) {
            return intVersion >= 30800 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContextReporting) {
            return intVersion >= 30911 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeLogTransfer) {
            return intVersion >= 30913 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeSelfTest) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeBranding) {
            return intVersion >= 30609 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeWatchMe) {
            return false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeDistressContext) {
            return intVersion >= 31000 ? true : false;
        } else if (deviceCapabilityType == DeviceCapabilityType.DeviceCapabilityTypeContinuous) {
            // Continuous stops at 30800, the same value at which ContextualReporting and
            // CancelAlertMode become available.
            return intVersion < 30800 ? true : false;
        }

        // Reached when a threshold is not met, or when the capability type has no branch in this
        // table.
        return false;
    }

}
