/*
 * Builds, for one connected tracker, the catalogue of status read-outs and configurable
 * parameters, each a DeviceInfo holding a DeviceParameter ordinal, a UUID, a title, a description
 * and a map from value ordinals to display labels. The constructor adds status entries first, then
 * tracking, alert, external-data, GPS, logging and mailbox entries, and then calls the notify,
 * distress, GPRS, airborne and hover-resume helpers. Every entry goes into the inherited device
 * list. All entries except the status and GPRS read-out entries also go into one of seventeen
 * group lists. Which entries and labels appear depends on CapabilityChecker queries on this
 * object, on firmware checks, on the app package name and on the manager's pending flag. Once all
 * entries exist, options above 255 are indexed for fetchDevice and the group lists are assembled
 * into a titled DeviceGroup tree; afterwards incoming data is routed to entries by UUID and
 * requests go out by parameter ordinal.
 */
package uk.vallaren.connect.device;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import uk.vallaren.connect.R;
import uk.vallaren.connect.R7DeviceManager;
import uk.vallaren.connect.device.option.ActivitySenseThreshold;
import uk.vallaren.connect.device.option.AirborneVRotate;
import uk.vallaren.connect.device.option.AirborneVStallValue;
import uk.vallaren.connect.device.option.AlertsColdTemperature;
import uk.vallaren.connect.device.option.AlertsCollisionDuration;
import uk.vallaren.connect.device.option.AlertsCollisionStatus;
import uk.vallaren.connect.device.option.AlertsCollisionThreshold;
import uk.vallaren.connect.device.option.AlertsGeofenceCheckFrequency;
import uk.vallaren.connect.device.option.AlertsGeofenceDistance;
import uk.vallaren.connect.device.option.AlertsGeofenceStatus;
import uk.vallaren.connect.device.option.AlertsHotTemperature;
import uk.vallaren.connect.device.option.AlertsNotify;
import uk.vallaren.connect.device.option.AlertsPowerLossStatus;
import uk.vallaren.connect.device.option.AlertsTemperatureCheckFrequency;
import uk.vallaren.connect.device.option.AlertsTemperatureStatus;
import uk.vallaren.connect.device.option.AscentAlertThreshold;
import uk.vallaren.connect.device.option.AscentAlertTimePeriod;
import uk.vallaren.connect.device.option.AscentDescentAlertMode;
import uk.vallaren.connect.device.option.AutoResumeDistance;
import uk.vallaren.connect.device.option.AutoResumeStatus;
import uk.vallaren.connect.device.option.BurstFixPeriod;
import uk.vallaren.connect.device.option.BurstTransmitPeriod;
import uk.vallaren.connect.device.option.CellularBurstFixPeriod;
import uk.vallaren.connect.device.option.CellularBurstTransmitPeriod;
import uk.vallaren.connect.device.option.CellularFrequency;
import uk.vallaren.connect.device.option.ContextMode;
import uk.vallaren.connect.device.option.DebugLogging;
import uk.vallaren.connect.device.option.DescentAlertThreshold;
import uk.vallaren.connect.device.option.DescentAlertTimePeriod;
import uk.vallaren.connect.device.option.DeviceParameter;
import uk.vallaren.connect.device.option.DistressBurstFixPeriod;
import uk.vallaren.connect.device.option.DistressBurstTransmitPeriod;
import uk.vallaren.connect.device.option.DistressFrequency;
import uk.vallaren.connect.device.option.ExternalBaudRate;
import uk.vallaren.connect.device.option.ExternalMobWatcher;
import uk.vallaren.connect.device.option.ExternalPowerAvailability;
import uk.vallaren.connect.device.option.ExternalSampleRate;
import uk.vallaren.connect.device.option.ExternalStatus;
import uk.vallaren.connect.device.option.GpsDynamicPlatformModel;
import uk.vallaren.connect.device.option.GpsEarlyWakeup;
import uk.vallaren.connect.device.option.GpsFixesBeforeAccept;
import uk.vallaren.connect.device.option.GpsHotStatus;
import uk.vallaren.connect.device.option.GpsMode;
import uk.vallaren.connect.device.option.GprsParameter;
import uk.vallaren.connect.device.option.GprsStatus;
import uk.vallaren.connect.device.option.GprsStrategy;
import uk.vallaren.connect.device.option.GpxLoggingPeriod;
import uk.vallaren.connect.device.option.GpxLoggingStatus;
import uk.vallaren.connect.device.option.HoverAlertStatus;
import uk.vallaren.connect.device.option.InputSensitivity;
import uk.vallaren.connect.device.option.MailboxCheckFrequency;
import uk.vallaren.connect.device.option.MailboxCheckStatus;
import uk.vallaren.connect.device.option.TrackingActivitySenseHighThreshold;
import uk.vallaren.connect.device.option.TrackingActivitySenseLowThreshold;
import uk.vallaren.connect.device.option.TrackingActivitySenseStatus;
import uk.vallaren.connect.device.option.TrackingFrequency;
import uk.vallaren.connect.device.option.TrackingStatus;
import uk.vallaren.connect.device.option.TransmissionFormat;
import uk.vallaren.connect.device.option.WatchMeState;

import unnamed.CapabilityChecker;
import unnamed.DeviceCapabilityType;
import unnamed.Lists;

/**
 * Extends DeviceSession and relies on its device list (getDevices), its lookups (findByUuid,
 * findByIndex) and handleRequest. No method here adds or removes entries after construction, so
 * the parameter set is fixed once the constructor returns.
 */
public class DeviceParameterSet extends DeviceSession  {

    /**
     * Maps an extended option code to its entry and is read by fetchDevice for codes above 255. It
     * is filled once by indexExtendedParams from getOption(). The entries created here with an
     * explicit option argument use 0x100 to 0x10F, with 0x10C unused. For example, V-Rotate is
     * stored under 0x10A, which is 266.
     */
    private HashMap<Integer, DeviceInfo> extendedParams = new HashMap<>();

    /**
     * Holds the members of the top-level Tracking group itself, which are separate from its
     * subgroups. The constructor only ever puts the routine tracking Enabled switch here.
     */
    private ArrayList<DeviceInfo> trackingParams = Lists.newList();
    /**
     * Filled only by addDistressParams, and only when ContextualReporting is supported and the
     * manager's pending flag is set. buildParameterGroups adds the Cellular Context subgroup under
     * exactly the same two conditions, so the list is never shown when it is empty.
     */
    private ArrayList<DeviceInfo> cellularTrackingParams = Lists.newList();
    private ArrayList<DeviceInfo> satelliteTrackingParams = Lists.newList();
    /**
     * Gets two entries when the ActivitySense capability is present (mode and bump threshold).
     * Without the capability it gets three entries (on/off plus low and high thresholds).
     */
    private ArrayList<DeviceInfo> activitySenseParams = Lists.newList();
    private ArrayList<DeviceInfo> distressParams = Lists.newList();
    private ArrayList<DeviceInfo> advancedTrackingParams = Lists.newList();
    /**
     * Collects, in this order when present: External Power Mode (constructor), Notification Style
     * (addNotifyParams) and GPRS Strategy (addGprsParams). The order follows the order in which
     * those steps run.
     */
    private ArrayList<DeviceInfo> settingsParams = Lists.newList();
    private ArrayList<DeviceInfo> gpsParams = Lists.newList();
    /**
     * Collects, in this order when present: Input Sensitivity, Data Format and Debug Log Mode.
     * Input Sensitivity is added inside the external-data block, so builds whose package name
     * contains "iridium360" never get it.
     */
    private ArrayList<DeviceInfo> advancedSettingsParams = Lists.newList();
    private ArrayList<DeviceInfo> mailboxParams = Lists.newList();
    private ArrayList<DeviceInfo> loggingParams = Lists.newList();
    private ArrayList<DeviceInfo> externalDataParams = Lists.newList();
    private ArrayList<DeviceInfo> temperatureAlertParams = Lists.newList();
    private ArrayList<DeviceInfo> powerLossAlertParams = Lists.newList();
    private ArrayList<DeviceInfo> geofenceAlertParams = Lists.newList();
    private ArrayList<DeviceInfo> collisionAlertParams = Lists.newList();
    private ArrayList<DeviceInfo> airborneAlertParams = Lists.newList();

    /**
     * Held only while the constructor runs and set to null as its last step. Every add* helper
     * calls context.getText, so those helpers must run from the constructor before that point.
     * Calling one later would throw a NullPointerException.
     */
    private Context context;

    /**
     * Order matters here. super must run first because every CapabilityChecker call passes this
     * and reads what DeviceSession set up. context must be set before any label lookup.
     * indexExtendedParams and buildParameterGroups must follow the last add, or later entries
     * would be missing from the index and the groups. context is dropped last.
     */
    public DeviceParameterSet(R7DeviceManager manager, String deviceId, String imei) {

        super(manager, deviceId, imei);

        // Only this field is used for string resources during construction. getProductName later
        // reads the context through the manager singleton instead, because this field is null by
        // then.
        context = manager.getContext();

        // Runs before everything else, so the GPS, Iridium and Power status entries always lead
        // the device list, followed by any Context, Watch Me and Self Test entries.
        addStatusParams();

        // There are two mutually exclusive layouts for the same status parameter and UUID. With
        // the capability, the user picks one of several detection modes and gets a single bump
        // threshold from 18 to 54. Without it, the user only gets on/off plus separate low and
        // high acceleration thresholds from 0 to 32. Either way the device reports through one
        // status entry.
        if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeActivitySense))
        {
            DeviceInfo deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterTrackingActivitySenseStatus.ordinal(),
                            UUID.fromString("22d272a2-17e8-4d92-8ce4-fd8ba8265a33"),
                            "Activity Sense Mode",
                            "Select the method that RockAIR will use to detect activity"
            );
            // Keys are enum ordinal() values, so each number depends on where the constant is
            // declared in its enum. Inserting a constant before an existing one raises the
            // existing constant's ordinal, and every later one, by one. The device would then see
            // different numbers for the same labels.
            deviceInfo.putValue(TrackingActivitySenseStatus.R7GenericDeviceValueTrackingActivitySenseStatusOff.ordinal(), context.getText(R.string.off));
            deviceInfo.putValue(TrackingActivitySenseStatus.R7GenericDeviceValueTrackingActivitySenseStatusOn.ordinal(), context.getText(R.string.power));
            deviceInfo.putValue(TrackingActivitySenseStatus.R7GenericDeviceValueTrackingActivitySenseStatusBump.ordinal(), context.getText(R.string.bump));
            // These two labels, and "Away From Home" below, are string literals rather than string
            // resources, so they read the same in every locale while the first three follow the
            // resource translations.
            deviceInfo.putValue(TrackingActivitySenseStatus.R7GenericDeviceValueTrackingActivitySenseStatusSog.ordinal(), "SOG");
            deviceInfo.putValue(TrackingActivitySenseStatus.R7GenericDeviceValueTrackingActivitySenseStatusBumpAndSog.ordinal(), "Bump + SOG");

            // This check is nested inside the ActivitySense branch, so "Away From Home" needs both
            // capabilities. A device with AwayFromHome but without ActivitySense gets the plain
            // on/off layout instead.
            if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeAwayFromHome))
                deviceInfo.putValue(TrackingActivitySenseStatus.R7GenericDeviceValueTrackingActivitySenseStatusAwayFromHome.ordinal(), "Away From Home");

            // Each entry is registered twice. It goes into the session's device list, which
            // indexExtendedParams walks and the session lookups use. It also goes into one group
            // list, which decides where buildParameterGroups places it.
            getDevices().add(deviceInfo);
            activitySenseParams.add(deviceInfo);

            // This UUID also belongs to the high-threshold entry in the other branch. Only one
            // branch runs, so at most one entry holds it.
            deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterTrackingActivitySenseThreshold.ordinal(),
                            UUID.fromString("8d1ef3d1-1d99-4145-bf63-06d1a2f9c8d4"),
                            "Bump Threshold",
                            "Select a sensitivity value for Activity Sense Bump Mode"
            );

            // There are 37 choices, 18 through 54 in steps of one, and each label is the bare
            // number. No value below 18 is offered in this layout.
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold18.ordinal(), "18");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold19.ordinal(), "19");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold20.ordinal(), "20");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold21.ordinal(), "21");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold22.ordinal(), "22");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold23.ordinal(), "23");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold24.ordinal(), "24");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold25.ordinal(), "25");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold26.ordinal(), "26");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold27.ordinal(), "27");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold28.ordinal(), "28");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold29.ordinal(), "29");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold30.ordinal(), "30");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold31.ordinal(), "31");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold32.ordinal(), "32");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold33.ordinal(), "33");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold34.ordinal(), "34");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold35.ordinal(), "35");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold36.ordinal(), "36");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold37.ordinal(), "37");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold38.ordinal(), "38");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold39.ordinal(), "39");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold40.ordinal(), "40");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold41.ordinal(), "41");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold42.ordinal(), "42");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold43.ordinal(), "43");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold44.ordinal(), "44");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold45.ordinal(), "45");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold46.ordinal(), "46");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold47.ordinal(), "47");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold48.ordinal(), "48");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold49.ordinal(), "49");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold50.ordinal(), "50");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold51.ordinal(), "51");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold52.ordinal(), "52");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold53.ordinal(), "53");
            deviceInfo.putValue(ActivitySenseThreshold.R7GenericDeviceValueTrackingActivitySenseThreshold54.ordinal(), "54");

            getDevices().add(deviceInfo);
            activitySenseParams.add(deviceInfo);

        } else {
            // Without the capability only Off and On are offered. The Bump, SOG, combined and Away
            // From Home modes from the other branch never appear, even though they share this
            // parameter ordinal and UUID.
            DeviceInfo deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterTrackingActivitySenseStatus.ordinal(),
                            UUID.fromString("22d272a2-17e8-4d92-8ce4-fd8ba8265a33"),
                            "Enabled",
                            "ActivitySense causes the routing transmission rate to switch to burst mode if activity is detected"
            );
            deviceInfo.putValue(TrackingActivitySenseStatus.R7GenericDeviceValueTrackingActivitySenseStatusOff.ordinal(), context.getText(R.string.off));
            // Here the On value is labelled with R.string.on, whereas the capability branch labels
            // the same On ordinal with R.string.power.
            deviceInfo.putValue(TrackingActivitySenseStatus.R7GenericDeviceValueTrackingActivitySenseStatusOn.ordinal(),  context.getText(R.string.on));

            getDevices().add(deviceInfo);
            activitySenseParams.add(deviceInfo);

            deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterTrackingActivitySenseLowThreshold.ordinal(),
                            UUID.fromString("afe410ab-9478-4ef7-b4c9-119421894ec1"),
                            "Acceleration Threshold (Low)",
                    "The lower acceleration threshold that causes a switch to burst mode.");

            // There are 33 choices from 0 to 32, and the constant for zero is named with a Z
            // suffix rather than a digit. The high threshold below offers exactly the same range.
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThresholdZ.ordinal(), "0");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold1.ordinal(), "1");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold2.ordinal(), "2");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold3.ordinal(), "3");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold4.ordinal(), "4");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold5.ordinal(), "5");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold6.ordinal(), "6");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold7.ordinal(), "7");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold8.ordinal(), "8");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold9.ordinal(), "9");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold10.ordinal(), "10");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold11.ordinal(), "11");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold12.ordinal(), "12");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold13.ordinal(), "13");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold14.ordinal(), "14");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold15.ordinal(), "15");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold16.ordinal(), "16");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold17.ordinal(), "17");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold18.ordinal(), "18");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold19.ordinal(), "19");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold20.ordinal(), "20");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold21.ordinal(), "21");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold22.ordinal(), "22");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold23.ordinal(), "23");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold24.ordinal(), "24");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold25.ordinal(), "25");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold26.ordinal(), "26");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold27.ordinal(), "27");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold28.ordinal(), "28");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold29.ordinal(), "29");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold30.ordinal(), "30");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold31.ordinal(), "31");
            deviceInfo.putValue(TrackingActivitySenseLowThreshold.R7GenericDeviceValueTrackingActivitySenseLowThreshold32.ordinal(), "32");

            getDevices().add(deviceInfo);
            activitySenseParams.add(deviceInfo);

            // The UUID matches the bump-threshold entry of the capability branch, so the device
            // uses the same identifier for the bump threshold in one layout and the high threshold
            // in the other.
            deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterTrackingActivitySenseHighThreshold.ordinal(),
                            UUID.fromString("8d1ef3d1-1d99-4145-bf63-06d1a2f9c8d4"),
                            "Acceleration Threshold (High)",
                    "The upper acceleration threshold that causes a switch to burst mode.");

            // There are 33 choices, 0 to 32, keyed by the high-threshold enum. Low and high are
            // separate entries with independent choices.
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThresholdZ.ordinal(), "0");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold1.ordinal(), "1");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold2.ordinal(), "2");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold3.ordinal(), "3");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold4.ordinal(), "4");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold5.ordinal(), "5");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold6.ordinal(), "6");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold7.ordinal(), "7");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold8.ordinal(), "8");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold9.ordinal(), "9");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold10.ordinal(), "10");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold11.ordinal(), "11");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold12.ordinal(), "12");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold13.ordinal(), "13");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold14.ordinal(), "14");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold15.ordinal(), "15");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold16.ordinal(), "16");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold17.ordinal(), "17");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold18.ordinal(), "18");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold19.ordinal(), "19");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold20.ordinal(), "20");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold21.ordinal(), "21");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold22.ordinal(), "22");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold23.ordinal(), "23");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold24.ordinal(), "24");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold25.ordinal(), "25");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold26.ordinal(), "26");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold27.ordinal(), "27");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold28.ordinal(), "28");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold29.ordinal(), "29");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold30.ordinal(), "30");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold31.ordinal(), "31");
            deviceInfo.putValue(TrackingActivitySenseHighThreshold.R7GenericDeviceValueTrackingActivitySenseHighThreshold32.ordinal(), "32");

            getDevices().add(deviceInfo);
            activitySenseParams.add(deviceInfo);

        }

        // Routine tracking on/off is added for every device, with no capability check. It is the
        // only entry placed directly in the Tracking group rather than in a subgroup.
        DeviceInfo deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterTrackingStatus.ordinal(),
                        UUID.fromString("639e1d0d-121d-43cb-94cf-aedba3907919"),
                        "Enabled",
                    "Routine tracking transmissions can be enabled or disabled"
        );
        deviceInfo.putValue(TrackingStatus.R7GenericDeviceValueTrackingStatusOff.ordinal(), context.getText(R.string.off));
        deviceInfo.putValue(TrackingStatus.R7GenericDeviceValueTrackingStatusOn.ordinal(), context.getText(R.string.on));

        getDevices().add(deviceInfo);
        trackingParams.add(deviceInfo);

        // The list is built in ascending period order, with optional steps inserted where they
        // fall in that sequence. With no optional capability there are 14 choices: 5, 10, 15, 20,
        // 30, 60, 90, 120, 180, 240, 360, 480 and 720 min plus Burst. With Continuous,
        // FastCellular, RevisedFrequency and ContextualReporting all supported there are 25.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterTrackingFrequency.ordinal(),
                        UUID.fromString("42d1b719-d17e-41e4-9023-ef6e502f8be7"),
                        "Transmit Rate",
                        "The rate at which routine positions are transmitted, whilst in satellite context"
        );

        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeContinuous))
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequencyContinuous.ordinal(), context.getText(R.string.continuous));

        // FastCellular adds the 15 s and 30 s rates to this satellite-context list as well, not
        // only to the cellular and distress lists built in addDistressParams.
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeFastCellular)) {
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency15sec.ordinal(), context.getText(R.string._15_sec));
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency30sec.ordinal(), context.getText(R.string._30_sec));
        }

        // RevisedFrequency controls both ends of the range. It adds the 1 to 4 minute steps here
        // and the 24 hour step further down, so a device without it tops out at 12 hours.
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeRevisedFrequency)) {
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency1min.ordinal(), context.getText(R.string._1_min));
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency2min.ordinal(), context.getText(R.string._2_min));
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency3min.ordinal(), context.getText(R.string._3_min));
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency4min.ordinal(), context.getText(R.string._4_min));
        }

        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency5min.ordinal(), context.getText(R.string._5_min));

        // ContextualReporting adds the 6 and 8 minute steps here and the 12 minute step below. The
        // same capability gates the whole distress and cellular setup in addDistressParams.
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeContextualReporting))
        {
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency6min.ordinal(), context.getText(R.string._6_min));
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency8min.ordinal(), context.getText(R.string._8_min));
        }

        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency10min.ordinal(), context.getText(R.string._10_min));

        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeContextualReporting))
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency12min.ordinal(), context.getText(R.string._12_min));

        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency15min.ordinal(), context.getText(R.string._15_min));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency20min.ordinal(), context.getText(R.string._20_min));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency30min.ordinal(), context.getText(R.string._30_min));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency60min.ordinal(), context.getText(R.string._1_hour));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency90min.ordinal(), context.getText(R.string._90_min));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency120min.ordinal(), context.getText(R.string._2_hours));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency180min.ordinal(), context.getText(R.string._180_min));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency240min.ordinal(), context.getText(R.string._4_hours));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency360min.ordinal(), context.getText(R.string._6_hours));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency480min.ordinal(), context.getText(R.string._8_hours));
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency720min.ordinal(), context.getText(R.string._12_hours));

        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeRevisedFrequency))
            deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequency1440min.ordinal(), context.getText(R.string._24_hours));

        // Burst is always the last choice. The fix-rate and transmit-rate entries that follow set
        // how burst transmissions are built.
        deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequencyBurst.ordinal(), context.getText(R.string.burst));

        getDevices().add(deviceInfo);
        satelliteTrackingParams.add(deviceInfo);

        // Offers ten fix periods from 5 s to 15 min, plus 20 min when RevisedFrequency is
        // supported. The distress and cellular burst fix lists offer 20 min without any capability
        // check.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterTrackingBurstFixPeriod.ordinal(),
                        UUID.fromString("0220ca25-888e-42dc-9d31-59c1d648c95c"),
                        "Burst Position Fix Rate",
                    "Burst mode allows multiple positions within the same transmission. Select how often a position should be acquired. For example, selecting 5-minute position fixes with a 20-minute transmission rate will cause each transmission to contain 4 position fixes."
        );

        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod5sec.ordinal(), context.getText(R.string._5_sec));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod10sec.ordinal(), context.getText(R.string._10_sec));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod15sec.ordinal(), context.getText(R.string._15_sec));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod20sec.ordinal(), context.getText(R.string._20_sec));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod30sec.ordinal(), context.getText(R.string._30_sec));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod1min.ordinal(), context.getText(R.string._1_min));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod2min.ordinal(), context.getText(R.string._2_min));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod5min.ordinal(), context.getText(R.string._5_min));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod10min.ordinal(), context.getText(R.string._10_min));
        deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod15min.ordinal(), context.getText(R.string._15_min));

        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeRevisedFrequency))
            deviceInfo.putValue(BurstFixPeriod.R7GenericDeviceValueTrackingBurstFixPeriod20min.ordinal(), context.getText(R.string._20_min));

        getDevices().add(deviceInfo);
        satelliteTrackingParams.add(deviceInfo);

        // There are seven transmit periods from 1 to 60 minutes. By the rule in the fix-rate
        // description, a 5 min fix rate with a 15 min transmit rate gives 3 positions per
        // transmission.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterTrackingBurstTransmitPeriod.ordinal(),
                        UUID.fromString("d4a405a8-8af4-44c1-997d-f04ab29b4faf"),
                        "Burst Transmit Rate",
                    "Burst mode allows multiple positions within the same transmission. Select the rate of transmission"
        );

        // These labels are literals ("1 min") rather than the string resources used by the
        // fix-rate list above, so they are not taken from the translations.
        deviceInfo.putValue(BurstTransmitPeriod.R7GenericDeviceValueTrackingBurstTransmitPeriod1min.ordinal(), "1 min");
        deviceInfo.putValue(BurstTransmitPeriod.R7GenericDeviceValueTrackingBurstTransmitPeriod2min.ordinal(), "2 min");
        deviceInfo.putValue(BurstTransmitPeriod.R7GenericDeviceValueTrackingBurstTransmitPeriod5min.ordinal(), "5 min");
        deviceInfo.putValue(BurstTransmitPeriod.R7GenericDeviceValueTrackingBurstTransmitPeriod10min.ordinal(), "10 min");
        deviceInfo.putValue(BurstTransmitPeriod.R7GenericDeviceValueTrackingBurstTransmitPeriod15min.ordinal(), "15 min");
        deviceInfo.putValue(BurstTransmitPeriod.R7GenericDeviceValueTrackingBurstTransmitPeriod30min.ordinal(), "30 min");
        deviceInfo.putValue(BurstTransmitPeriod.R7GenericDeviceValueTrackingBurstTransmitPeriod60min.ordinal(), "60 min");

        getDevices().add(deviceInfo);
        satelliteTrackingParams.add(deviceInfo);

        // The three collision entries are added for every device without a capability check: the
        // switch, a duration of 1 to 20 ms in five steps, and a threshold of 1g to 16g in six
        // steps.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsCollisionStatus.ordinal(),
                        UUID.fromString("7be1ee43-9987-4dde-8963-e98d876febb8"),
                        "Enabled",
                        "Alerts generated due to collision"
        );
        deviceInfo.putValue(AlertsCollisionStatus.R7GenericDeviceValueAlertsCollisionStatusOff.ordinal(), context.getText(R.string.off));
        deviceInfo.putValue(AlertsCollisionStatus.R7GenericDeviceValueAlertsCollisionStatusOn.ordinal(), context.getText(R.string.on));

        getDevices().add(deviceInfo);
        collisionAlertParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsCollisionDuration.ordinal(),
                        UUID.fromString("c0afcd64-feae-4176-9b76-5e5d74b925be"),
                        "Collision Duration",
                    "A collision alert will be generated if a collision event exceeds the configured acceleration for this duration"
        );
        deviceInfo.putValue(AlertsCollisionDuration.R7GenericDeviceValueAlertsCollisionDuration1ms.ordinal(), context.getText(R.string._1_ms));
        deviceInfo.putValue(AlertsCollisionDuration.R7GenericDeviceValueAlertsCollisionDuration2ms.ordinal(), context.getText(R.string._2_ms));
        deviceInfo.putValue(AlertsCollisionDuration.R7GenericDeviceValueAlertsCollisionDuration5ms.ordinal(), context.getText(R.string._5_ms));
        deviceInfo.putValue(AlertsCollisionDuration.R7GenericDeviceValueAlertsCollisionDuration10ms.ordinal(), context.getText(R.string._10_ms));
        deviceInfo.putValue(AlertsCollisionDuration.R7GenericDeviceValueAlertsCollisionDuration20ms.ordinal(), context.getText(R.string._20_ms));

        getDevices().add(deviceInfo);
        collisionAlertParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsCollisionThreshold.ordinal(),
                        UUID.fromString("61a0023b-ae58-423c-9d23-baf193cd3a7a"),
                        "Collision Threshold",
                    "A collision alert will be generated if a collision event exceeds this acceleration for the configured collision duration. Measured in 1/16s of 1G"
        );
        // There are six thresholds: 1g, 2g, 4g, 8g, 12g and 16g.
        deviceInfo.putValue(AlertsCollisionThreshold.R7GenericDeviceValueAlertsCollisionThreshold1g.ordinal(), context.getText(R.string._1g));
        deviceInfo.putValue(AlertsCollisionThreshold.R7GenericDeviceValueAlertsCollisionThreshold2g.ordinal(), context.getText(R.string._2g));
        deviceInfo.putValue(AlertsCollisionThreshold.R7GenericDeviceValueAlertsCollisionThreshold4g.ordinal(), context.getText(R.string._4g));
        deviceInfo.putValue(AlertsCollisionThreshold.R7GenericDeviceValueAlertsCollisionThreshold8g.ordinal(), context.getText(R.string._8g));
        deviceInfo.putValue(AlertsCollisionThreshold.R7GenericDeviceValueAlertsCollisionThreshold12g.ordinal(), context.getText(R.string._12g));
        deviceInfo.putValue(AlertsCollisionThreshold.R7GenericDeviceValueAlertsCollisionThreshold16g.ordinal(), context.getText(R.string._16g));

        getDevices().add(deviceInfo);
        collisionAlertParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsGeofenceStatus.ordinal(),
                        UUID.fromString("73f2a956-e57c-4353-b3ae-41cb65f8bdbe"),
                        "Enabled",
                        "Alerts generated due to travel exceeding a specified distance of a fixed centre point."
        );
        deviceInfo.putValue(AlertsGeofenceStatus.R7GenericDeviceValueAlertsGeofenceStatusOff.ordinal(), context.getText(R.string.off));
        // The On value of the geofence status is shown with the "simple" resource. The third
        // value, Polyfence, is offered only with the Polyfence capability.
        deviceInfo.putValue(AlertsGeofenceStatus.R7GenericDeviceValueAlertsGeofenceStatusOn.ordinal(), context.getText(R.string.simple));
        
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypePolyfence))
            deviceInfo.putValue(AlertsGeofenceStatus.R7GenericDeviceValueAlertsGeofenceStatusOnPolyfence.ordinal(), context.getText(R.string.polyfence));
        
        getDevices().add(deviceInfo);
        geofenceAlertParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsGeofenceDistance.ordinal(),
                        UUID.fromString("8df1fbd9-0fd6-4835-a7e9-5efc4f1db1ff"),
                        "Distance",
                    "A geofence alert will be generated if travel exceeds this distance from the centre point"
        );
        // There are seven radii, 25 m, 50 m, 100 m, 250 m, 1 km, 2 km and 3 km, and each label
        // comes from a string resource.
        deviceInfo.putValue(AlertsGeofenceDistance.R7GenericDeviceValueAlertsGeofenceDistance25m.ordinal(), context.getText(R.string._25_m));
        deviceInfo.putValue(AlertsGeofenceDistance.R7GenericDeviceValueAlertsGeofenceDistance50m.ordinal(), context.getText(R.string._50_m));
        deviceInfo.putValue(AlertsGeofenceDistance.R7GenericDeviceValueAlertsGeofenceDistance100m.ordinal(), context.getText(R.string._100_m));
        deviceInfo.putValue(AlertsGeofenceDistance.R7GenericDeviceValueAlertsGeofenceDistance250m.ordinal(), context.getText(R.string._250_m));
        deviceInfo.putValue(AlertsGeofenceDistance.R7GenericDeviceValueAlertsGeofenceDistance1km.ordinal(), context.getText(R.string._1_km));
        deviceInfo.putValue(AlertsGeofenceDistance.R7GenericDeviceValueAlertsGeofenceDistance2km.ordinal(), context.getText(R.string._2_km));
        deviceInfo.putValue(AlertsGeofenceDistance.R7GenericDeviceValueAlertsGeofenceDistance3km.ordinal(), context.getText(R.string._3_km));

        getDevices().add(deviceInfo);
        geofenceAlertParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsGeofenceCheckFrequency.ordinal(),
                        UUID.fromString("fd2a51ee-1589-41c3-8694-c35c314b3fc1"),
                        "Check Rate",
                    "A GPS position will be acquired and considered for a geofence alert at this rate."
        );
        // These are the same seven periods, 1, 2, 3, 5, 10, 15 and 30 minutes, that the
        // temperature check rate offers further down.
        deviceInfo.putValue(AlertsGeofenceCheckFrequency.R7GenericDeviceValueAlertsGeofenceCheckFrequency1min.ordinal(), context.getText(R.string._1_min));
        deviceInfo.putValue(AlertsGeofenceCheckFrequency.R7GenericDeviceValueAlertsGeofenceCheckFrequency2min.ordinal(), context.getText(R.string._2_min));
        deviceInfo.putValue(AlertsGeofenceCheckFrequency.R7GenericDeviceValueAlertsGeofenceCheckFrequency3min.ordinal(), context.getText(R.string._3_min));
        deviceInfo.putValue(AlertsGeofenceCheckFrequency.R7GenericDeviceValueAlertsGeofenceCheckFrequency5min.ordinal(), context.getText(R.string._5_min));
        deviceInfo.putValue(AlertsGeofenceCheckFrequency.R7GenericDeviceValueAlertsGeofenceCheckFrequency10min.ordinal(), context.getText(R.string._10_min));
        deviceInfo.putValue(AlertsGeofenceCheckFrequency.R7GenericDeviceValueAlertsGeofenceCheckFrequency15min.ordinal(), context.getText(R.string._15_min));
        deviceInfo.putValue(AlertsGeofenceCheckFrequency.R7GenericDeviceValueAlertsGeofenceCheckFrequency30min.ordinal(), context.getText(R.string._30_min));

        getDevices().add(deviceInfo);
        geofenceAlertParams.add(deviceInfo);

        // This is the only configurable entry in the constructor with no value labels. It sits in
        // the geofence group next to the distance and check-rate choices.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsGeofenceCentre.ordinal(),
                        UUID.fromString("73f2a956-e57c-4353-0000-000000000000"),
                        "Set Centre",
                    "Set the centre point of the geofence"
        );

        getDevices().add(deviceInfo);
        geofenceAlertParams.add(deviceInfo);

        // Power loss has a single on/off entry and forms its own alert subgroup.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsPowerLossStatus.ordinal(),
                        UUID.fromString("0bc89e74-5feb-4ab6-acbf-4e2e1b506893"),
                        "Enabled",
                    "Alerts generated if external power is removed."
        );
        deviceInfo.putValue(AlertsPowerLossStatus.R7GenericDeviceValueAlertsPowerLossStatusOff.ordinal(), context.getText(R.string.off));
        deviceInfo.putValue(AlertsPowerLossStatus.R7GenericDeviceValueAlertsPowerLossStatusOn.ordinal(), context.getText(R.string.on));

        getDevices().add(deviceInfo);
        powerLossAlertParams.add(deviceInfo);

        // The temperature group has four entries, in this order: switch, check rate, minimum and
        // maximum.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsTemperatureStatus.ordinal(),
                        UUID.fromString("629fc918-d6fe-4193-b5c3-cff4a8121dd2"),
                        "Enabled",
                    "Alerts generated if temperature is outside of defined limits"
        );
        deviceInfo.putValue(AlertsTemperatureStatus.R7GenericDeviceValueAlertsTemperatureStatusOff.ordinal(), context.getText(R.string.off));
        deviceInfo.putValue(AlertsTemperatureStatus.R7GenericDeviceValueAlertsTemperatureStatusOn.ordinal(), context.getText(R.string.on));

        getDevices().add(deviceInfo);
        temperatureAlertParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsTemperatureCheckFrequency.ordinal(),
                        UUID.fromString("02206f9d-f501-41dd-b76f-7e85d3b5633c"),
                        "Check Rate",
                    "A temperature measurement will be taken and evaluated at this rate"
        );
        deviceInfo.putValue(AlertsTemperatureCheckFrequency.R7GenericDeviceValueAlertsTemperatureCheckFrequency1min.ordinal(), context.getText(R.string._1_min));
        deviceInfo.putValue(AlertsTemperatureCheckFrequency.R7GenericDeviceValueAlertsTemperatureCheckFrequency2min.ordinal(), context.getText(R.string._2_min));
        deviceInfo.putValue(AlertsTemperatureCheckFrequency.R7GenericDeviceValueAlertsTemperatureCheckFrequency3min.ordinal(), context.getText(R.string._3_min));
        deviceInfo.putValue(AlertsTemperatureCheckFrequency.R7GenericDeviceValueAlertsTemperatureCheckFrequency5min.ordinal(), context.getText(R.string._5_min));
        deviceInfo.putValue(AlertsTemperatureCheckFrequency.R7GenericDeviceValueAlertsTemperatureCheckFrequency10min.ordinal(), context.getText(R.string._10_min));
        deviceInfo.putValue(AlertsTemperatureCheckFrequency.R7GenericDeviceValueAlertsTemperatureCheckFrequency15min.ordinal(), context.getText(R.string._15_min));
        deviceInfo.putValue(AlertsTemperatureCheckFrequency.R7GenericDeviceValueAlertsTemperatureCheckFrequency30min.ordinal(), context.getText(R.string._30_min));

        getDevices().add(deviceInfo);
        temperatureAlertParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsColdTemperature.ordinal(),
                        UUID.fromString("ff86be94-0f05-429c-9e95-26c4369637b0"),
                        "Min Temperature",
                    "A temperature alert will be generated if the measured temperature falls below this limit"
        );
        // There are 19 choices from -40 to +50 in steps of 5. Positive values carry an explicit
        // plus sign and zero has none. The maximum-temperature entry below uses the identical
        // range under its own enum.
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureMinus40.ordinal(), "-40");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureMinus35.ordinal(), "-35");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureMinus30.ordinal(), "-30");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureMinus25.ordinal(), "-25");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureMinus20.ordinal(), "-20");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureMinus15.ordinal(), "-15");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureMinus10.ordinal(), "-10");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureMinus5.ordinal(), "-5");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperatureZero.ordinal(), "0");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus5.ordinal(), "+5");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus10.ordinal(), "+10");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus15.ordinal(), "+15");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus20.ordinal(), "+20");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus25.ordinal(), "+25");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus30.ordinal(), "+30");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus35.ordinal(), "+35");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus40.ordinal(), "+40");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus45.ordinal(), "+45");
        deviceInfo.putValue(AlertsColdTemperature.R7GenericDeviceValueAlertsColdTemperaturePlus50.ordinal(), "+50");

        getDevices().add(deviceInfo);
        temperatureAlertParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterAlertsHotTemperature.ordinal(),
                        UUID.fromString("04d9e48b-80a4-45d4-bfc4-9d2b8f80a257"),
                        "Max Temperature",
                    "A temperature alert will be generated if the measured temperature exceeds this limit"
        );
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureMinus40.ordinal(), "-40");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureMinus35.ordinal(), "-35");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureMinus30.ordinal(), "-30");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureMinus25.ordinal(), "-25");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureMinus20.ordinal(), "-20");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureMinus15.ordinal(), "-15");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureMinus10.ordinal(), "-10");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureMinus5.ordinal(), "-5");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperatureZero.ordinal(), "0");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus5.ordinal(), "+5");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus10.ordinal(), "+10");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus15.ordinal(), "+15");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus20.ordinal(), "+20");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus25.ordinal(), "+25");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus30.ordinal(), "+30");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus35.ordinal(), "+35");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus40.ordinal(), "+40");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus45.ordinal(), "+45");
        deviceInfo.putValue(AlertsHotTemperature.R7GenericDeviceValueAlertsHotTemperaturePlus50.ordinal(), "+50");

        getDevices().add(deviceInfo);
        temperatureAlertParams.add(deviceInfo);

        // External power mode is offered only with this capability and lands in the Settings
        // group. Its third choice additionally needs ActivationMode.
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeExternalPowerAvailability))
        {
            deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterExternalPowerAvailability.ordinal(),
                            UUID.fromString("77a0c07d-0e16-4f61-8b38-42d19e7aed7d"),
                            "External Power Mode",
                            "Controls how power is managed when operating from external power"
            );
            deviceInfo.putValue(ExternalPowerAvailability.R7GenericDeviceValueExternalPowerAvailiabilityUnlimited.ordinal(), context.getText(R.string.unlimited));
            deviceInfo.putValue(ExternalPowerAvailability.R7GenericDeviceValueExternalPowerAvailiabilityLimited.ordinal(), context.getText(R.string.limited));
        
            if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeActivationMode))
                deviceInfo.putValue(ExternalPowerAvailability.R7GenericDeviceValueExternalPowerAvailiabilityUnlimitedActivate.ordinal(), context.getText(R.string.unlimitedactivate));

            getDevices().add(deviceInfo);
            settingsParams.add(deviceInfo);
        }

        // Builds whose package name contains "iridium360" skip this whole block: MOB Watcher,
        // Serial Mode, Sample Rate, Baud Rate and Input Sensitivity. For those builds the External
        // Data group is left empty.
        if(!context.getPackageName().contains("iridium360")) {
            if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeMobWatcher)) {
                deviceInfo = new DeviceInfo(
                                DeviceParameter.R7GenericDeviceParameterExternalMobWatcher.ordinal(),
                                UUID.fromString("2c000f67-6710-4ede-be23-3389b9ea3a8e"),
                                "MOB Watcher",
                                "MOB Watcher can continuously monitor a NMEA source and generate an alert if a MOB message is seen"
                );
                deviceInfo.putValue(ExternalMobWatcher.R7GenericDeviceValueExternalMobWatcherOff.ordinal(), context.getText(R.string.off));
                deviceInfo.putValue(ExternalMobWatcher.R7GenericDeviceValueExternalMobWatcherOn.ordinal(), context.getText(R.string.on));

                getDevices().add(deviceInfo);
                externalDataParams.add(deviceInfo);
            }

            // Serial Mode is offered only on TS or GF firmware. It always has four modes (Off,
            // NMEA, Hydrosphere, Serial API) and up to five more, one per supported capability,
            // for a maximum of nine.
            if (CapabilityChecker.isTsFirmware(this) || CapabilityChecker.isGfFirmware(this)) {
                deviceInfo = new DeviceInfo(
                                DeviceParameter.R7GenericDeviceParameterExternalStatus.ordinal(),
                                UUID.fromString("694edc49-8e35-48b0-84ad-ef2a20814589"),
                                "Serial Mode",
                                "Additional data can be transmitted from external sources"
                );
                deviceInfo.putValue(ExternalStatus.R7GenericDeviceValueExternalStatusOff.ordinal(), context.getText(R.string.off));
                deviceInfo.putValue(ExternalStatus.R7GenericDeviceValueExternalStatusNMEA.ordinal(), context.getText(R.string.nmea));
                // "Hydrosphere" and the capability-gated names below, except Wave, are literals
                // rather than string resources.
                deviceInfo.putValue(ExternalStatus.R7GenericDeviceValueExternalStatusHydrosphere.ordinal(), "Hydrosphere");
                deviceInfo.putValue(ExternalStatus.R7GenericDeviceValueExternalStatusSerialApi.ordinal(), context.getText(R.string.serial_api));

                if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeMaximet))
                    deviceInfo.putValue(ExternalStatus.R7GenericDeviceValueExternalStatusMaximet.ordinal(), "Maximet");

                if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeMaximetGmx200))
                    deviceInfo.putValue(ExternalStatus.R7GenericDeviceValueExternalStatusMaximetGmx200.ordinal(), "MMGMX200");

                if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeWave))
                    deviceInfo.putValue(ExternalStatus.R7GenericDeviceValueExternalStatusWave.ordinal(), context.getText(R.string.wave));

                if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeVWTP3))
                    deviceInfo.putValue(ExternalStatus.R7GenericDeviceValueExternalStatusVWTP3.ordinal(), "V-WTP3");

                if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeDaliaFPSO))
                    deviceInfo.putValue(ExternalStatus.DeviceCapabilityTypeDaliaFPSO.ordinal(), "Dalia FPSO");

                getDevices().add(deviceInfo);
                externalDataParams.add(deviceInfo);
            }

            // Sample Rate and Baud Rate are added for every build outside the excluded package,
            // whether or not Serial Mode was offered.
            deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterExternalSampleRate.ordinal(),
                            UUID.fromString("671ea868-389f-406f-bae9-5a5f6fd8d858"),
                            "Sample Rate",
                            "External data sample rate. This typically affects averaging in certain applications"
            );
            // There are five sample periods: 5, 10, 20, 40 and 60 s.
            deviceInfo.putValue(ExternalSampleRate.R7GenericDeviceValueExternalSampleRate5sec.ordinal(), context.getText(R.string._5_sec));
            deviceInfo.putValue(ExternalSampleRate.R7GenericDeviceValueExternalSampleRate10sec.ordinal(), context.getText(R.string._10_sec));
            deviceInfo.putValue(ExternalSampleRate.R7GenericDeviceValueExternalSampleRate20sec.ordinal(), context.getText(R.string._20_sec));
            deviceInfo.putValue(ExternalSampleRate.R7GenericDeviceValueExternalSampleRate40sec.ordinal(), context.getText(R.string._40_sec));
            deviceInfo.putValue(ExternalSampleRate.R7GenericDeviceValueExternalSampleRate60sec.ordinal(), context.getText(R.string._60_sec));

            getDevices().add(deviceInfo);
            externalDataParams.add(deviceInfo);

            deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterExternalBaudRate.ordinal(),
                            UUID.fromString("c231c3a2-dddf-4cc0-af13-f57d1e7deda4"),
                            "Baud Rate",
                            "External serial baud rate"
            );

            // There are six standard serial speeds from 4800 to 115200, each labelled with its
            // number.
            deviceInfo.putValue(ExternalBaudRate.R7GenericDeviceValueExternalBaudRate4800.ordinal(), "4800");
            deviceInfo.putValue(ExternalBaudRate.R7GenericDeviceValueExternalBaudRate9600.ordinal(), "9600");
            deviceInfo.putValue(ExternalBaudRate.R7GenericDeviceValueExternalBaudRate19200.ordinal(), "19200");
            deviceInfo.putValue(ExternalBaudRate.R7GenericDeviceValueExternalBaudRate38400.ordinal(), "38400");
            deviceInfo.putValue(ExternalBaudRate.R7GenericDeviceValueExternalBaudRate57600.ordinal(), "57600");
            deviceInfo.putValue(ExternalBaudRate.R7GenericDeviceValueExternalBaudRate115200.ordinal(), "115200");

            getDevices().add(deviceInfo);
            externalDataParams.add(deviceInfo);

            // This entry goes to advancedSettingsParams, so it appears under Settings > Advanced
            // even though it is created inside the external-data block.
            if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeInputSensitivity)) {
                deviceInfo = new DeviceInfo(
                                DeviceParameter.R7GenericDeviceParameterInputSensitivity.ordinal(),
                                UUID.fromString("7a927293-6070-4c2c-a731-f34b57fdb7be"),
                                "Input Sensitivity",
                                "Controls how sensitive the external switch inputs are to rapid changes in state."
                );

                // There are five choices, ordered from all inputs fast, through fast on inputs
                // 0-2, 0-1 and 0 only, to all slow.
                deviceInfo.putValue(InputSensitivity.R7GenericDeviceValueInputSensitivityFast0123.ordinal(), context.getText(R.string.all_fast));
                deviceInfo.putValue(InputSensitivity.R7GenericDeviceValueInputSensitivityFast012.ordinal(), context.getText(R.string._012_fast));
                deviceInfo.putValue(InputSensitivity.R7GenericDeviceValueInputSensitivityFast01.ordinal(), context.getText(R.string._01_fast));
                deviceInfo.putValue(InputSensitivity.R7GenericDeviceValueInputSensitivityFast0.ordinal(), context.getText(R.string._0_fast));
                deviceInfo.putValue(InputSensitivity.R7GenericDeviceValueInputSensitivityAllSlow.ordinal(), context.getText(R.string.all_slow));

                getDevices().add(deviceInfo);
                advancedSettingsParams.add(deviceInfo);
            }
        }

        // The GPS settings are added for every device. Early wakeup offers six lead times: 20, 40,
        // 60, 120, 180 and 240 s.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterGPSEarlyWakeup.ordinal(),
                        UUID.fromString("58d4761a-ebcf-417d-85c9-b2ba5b4fb1d4"),
                        "Early Wakeup",
                        "Specifies the number of seconds before a scheduled transmission time that the GPS is switched on for acquisition. Extending this time may help with position accurary, at the expense of power usage."
        );
        deviceInfo.putValue(GpsEarlyWakeup.R7GenericDeviceValueGPSEarlyWakeup20sec.ordinal(), context.getText(R.string._20_sec));
        deviceInfo.putValue(GpsEarlyWakeup.R7GenericDeviceValueGPSEarlyWakeup40sec.ordinal(), context.getText(R.string._40_sec));
        deviceInfo.putValue(GpsEarlyWakeup.R7GenericDeviceValueGPSEarlyWakeup60sec.ordinal(), context.getText(R.string._60_sec));
        deviceInfo.putValue(GpsEarlyWakeup.R7GenericDeviceValueGPSEarlyWakeup120sec.ordinal(), context.getText(R.string._120_sec));
        deviceInfo.putValue(GpsEarlyWakeup.R7GenericDeviceValueGPSEarlyWakeup180sec.ordinal(), context.getText(R.string._180_sec));
        deviceInfo.putValue(GpsEarlyWakeup.R7GenericDeviceValueGPSEarlyWakeup240sec.ordinal(), context.getText(R.string._240_sec));

        getDevices().add(deviceInfo);
        gpsParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterGPSMode.ordinal(),
                        UUID.fromString("9cd89e19-3108-4cba-8b80-d7cfe100fe47"),
                        "Navigation Mode",
                        "Choose whether 2D fixes are acceptable, or if 3D fixes are required"
        );
        deviceInfo.putValue(GpsMode.R7GenericDeviceValueGPSMode2D.ordinal(), context.getText(R.string._2d));
        deviceInfo.putValue(GpsMode.R7GenericDeviceValueGPSMode3D.ordinal(), context.getText(R.string._3d));

        getDevices().add(deviceInfo);
        gpsParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterGPSFixesBeforeAccept.ordinal(),
                        UUID.fromString("2ba1ee0c-1637-46cd-adee-5724eeb39fc2"),
                        "Fixes Before Accept",
                    "The GPS must acquire and maintain a good position fix for a number of seconds before the position is accepted.  Increasing this can improve accuracy of SOG/COG in low-power applications."
        );
        // There are four fix counts: 1, 5, 10 and 20.
        deviceInfo.putValue(GpsFixesBeforeAccept.R7GenericDeviceValueGPSFixesbeforeaccept1Fix.ordinal(), context.getText(R.string._1_fix));
        deviceInfo.putValue(GpsFixesBeforeAccept.R7GenericDeviceValueGPSFixesbeforeaccept5Fix.ordinal(), context.getText(R.string._5_fix));
        deviceInfo.putValue(GpsFixesBeforeAccept.R7GenericDeviceValueGPSFixesbeforeaccept10Fix.ordinal(), context.getText(R.string._10_fix));
        deviceInfo.putValue(GpsFixesBeforeAccept.R7GenericDeviceValueGPSFixesbeforeaccept20Fix.ordinal(), context.getText(R.string._20_fix));

        getDevices().add(deviceInfo);
        gpsParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterGPSHotStatus.ordinal(),
                        UUID.fromString("bd7e15c7-4389-4834-9568-bf9997c6ccaa"),
                        "GPS Hot Enabled",
                    "The GPS can be permanently switched on, which will improve position accuracy and time-to-fix, but will consume much more power."
        );
        deviceInfo.putValue(GpsHotStatus.R7GenericDeviceValueGPSHotStatusOff.ordinal(), context.getText(R.string.off));
        deviceInfo.putValue(GpsHotStatus.R7GenericDeviceValueGPSHotStatusOn.ordinal(), context.getText(R.string.on));

        getDevices().add(deviceInfo);
        gpsParams.add(deviceInfo);

        // The logging switch and its rate form the Logging group, and both are added without a
        // capability check.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterGpxLoggingStatus.ordinal(),
                        UUID.fromString("9524c783-5fed-415f-ba7a-bf29cba1aea1"),
                        "Position Log Enabled",
                    "Position can be logged to internal memory"
        );
        deviceInfo.putValue(GpxLoggingStatus.R7GenericDeviceValueGpxLoggingStatusOff.ordinal(), context.getText(R.string.off));
        deviceInfo.putValue(GpxLoggingStatus.R7GenericDeviceValueGpxLoggingStatusOn.ordinal(), context.getText(R.string.on));

        getDevices().add(deviceInfo);
        loggingParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterGpxLoggingPeriod.ordinal(),
                        UUID.fromString("9d1ef19c-4e96-4e1a-8e74-691eae8be429"),
                        "Position Log Rate",
                    "Positions will be logged at this rate"
        );
        // There are eleven log periods, from 1 s up to 60 min.
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod1Sec.ordinal(), context.getText(R.string._1_sec));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod5Sec.ordinal(), context.getText(R.string._5_sec));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod10Sec.ordinal(), context.getText(R.string._10_sec));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod30Sec.ordinal(), context.getText(R.string._30_sec));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod1Min.ordinal(), context.getText(R.string._1_min));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod5Min.ordinal(), context.getText(R.string._5_min));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod10Min.ordinal(), context.getText(R.string._10_min));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod15Min.ordinal(), context.getText(R.string._15_min));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod20Min.ordinal(), context.getText(R.string._20_min));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod30Min.ordinal(), context.getText(R.string._30_min));
        deviceInfo.putValue(GpxLoggingPeriod.R7GenericDeviceValueGpxLoggingPeriod60Min.ordinal(), context.getText(R.string._60_min));

        getDevices().add(deviceInfo);
        loggingParams.add(deviceInfo);

        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterMailboxCheckStatus.ordinal(),
                        UUID.fromString("40a40e43-8ac5-42a4-ae1c-7f822194a671"),
                        "Enabled",
                    "A mailbox check causes the device to communicate with the satellite network to see if there are any MT messages waiting to download."
        );
        deviceInfo.putValue(MailboxCheckStatus.R7GenericDeviceValueMailboxCheckStatusOff.ordinal(), context.getText(R.string.off));
        deviceInfo.putValue(MailboxCheckStatus.R7GenericDeviceValueMailboxCheckStatusOn.ordinal(), context.getText(R.string.on));

        getDevices().add(deviceInfo);
        mailboxParams.add(deviceInfo);

        // There are thirteen check periods from 5 to 720 minutes. Unlike the tracking rate list,
        // periods of an hour or more use minute-based resources (_60_min, _720_min) rather than
        // hour resources.
        deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterMailboxCheckFrequency.ordinal(),
                        UUID.fromString("679b8ff1-7c36-49b4-9d16-8b7703eed2bf"),
                        "Check Rate",
                    "A mailbox check will occur at this rate"
        );
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency5min.ordinal(), context.getText(R.string._5_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency10min.ordinal(), context.getText(R.string._10_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency15min.ordinal(), context.getText(R.string._15_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency20min.ordinal(), context.getText(R.string._20_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency30min.ordinal(), context.getText(R.string._30_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency60min.ordinal(), context.getText(R.string._60_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency90min.ordinal(), context.getText(R.string._90_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency120min.ordinal(), context.getText(R.string._120_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency180min.ordinal(), context.getText(R.string._180_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency240min.ordinal(), context.getText(R.string._240_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency360min.ordinal(), context.getText(R.string._360_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency480min.ordinal(), context.getText(R.string._480_min));
        deviceInfo.putValue(MailboxCheckFrequency.R7GenericDeviceValueMailboxCheckFrequency720min.ordinal(), context.getText(R.string._720_min));

        getDevices().add(deviceInfo);
        mailboxParams.add(deviceInfo);

        // Data Format is offered only with this capability and goes to advancedSettingsParams,
        // after Input Sensitivity and before the debug log entry added by addHoverResumeParams.
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeTransmissionFormat))
        {
            deviceInfo = new DeviceInfo(
                            DeviceParameter.R7GenericDeviceParameterTransmissionFormat.ordinal(),
                            UUID.fromString("03639c2c-291c-452b-a54a-07277a0fa95d"),
                            "Data Format",
                        "Configures the data exchange format"
            );
            deviceInfo.putValue(TransmissionFormat.R7GenericDeviceValueTransmissionFormatStandard.ordinal(), context.getText(R.string.standard));
            deviceInfo.putValue(TransmissionFormat.R7GenericDeviceValueTransmissionFormatCompact.ordinal(), context.getText(R.string.compact));

            getDevices().add(deviceInfo);
            advancedSettingsParams.add(deviceInfo);
        }

        // These helpers append to shared lists, so their order decides the order within those
        // lists. settingsParams, for example, ends up as External Power Mode, then Notification
        // Style, then GPRS Strategy. Every helper reads context, so all must stay before it is
        // cleared.
        addNotifyParams();
        addDistressParams();
        addGprsParams();
        addAirborneParams();
        addHoverResumeParams();

        // Must follow every add, because only entries already in the device list are indexed. An
        // entry with an extended option added after this call could not be found by fetchDevice.
        indexExtendedParams();
        buildParameterGroups();

        // From here on the field is null. Any later path that needs a string resource has to
        // obtain a context elsewhere, as getProductName does.
        context = null;
    }

    /**
     * Adds one Notification Style entry to Settings when Notify is supported. None and Audible are
     * always offered. Visual and Both are offered only on YB3 firmware, so other firmware gets two
     * choices and YB3 gets four.
     */
    private void addNotifyParams() {
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeNotify))
        {
            DeviceInfo deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterNotify.ordinal(),
                    UUID.fromString("e4ea5871-3ed2-4988-9bbb-6934238bdbe5"),
                    "Notification Style",
                    "Notifications of alerts, messages etc can be audible or visual");
            deviceInfo.putValue(AlertsNotify.R7GenericDeviceValueAlertsNotifyNone.ordinal(), context.getText(R.string.none));
            deviceInfo.putValue(AlertsNotify.R7GenericDeviceValueAlertsNotifyAudible.ordinal(), context.getText(R.string.audible));

            if (CapabilityChecker.isYb3Firmware(this))
            {
                deviceInfo.putValue(AlertsNotify.R7GenericDeviceValueAlertsNotifyVisual.ordinal(), context.getText(R.string.visual));
                deviceInfo.putValue(AlertsNotify.R7GenericDeviceValueAlertsNotifyBoth.ordinal(), context.getText(R.string.both));
            }

            getDevices().add(deviceInfo);
            settingsParams.add(deviceInfo);
        }
    }

    /**
     * Everything here needs ContextualReporting. The distress trio is always added under that
     * capability. The cellular trio also needs the manager's pending flag, the same condition
     * buildParameterGroups uses to show the Cellular Context subgroup.
     */
    private void addDistressParams() {

        // The manager comes from the singleton rather than the instance passed to the constructor,
        // so it relies on R7DeviceManager.getInstance() already being available during
        // construction.
        R7DeviceManager manager = R7DeviceManager.getInstance();

        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeContextualReporting)) {

            // Unlike the satellite list, the 1 min to 24 h range here (21 steps) has no capability
            // checks, so the distress rate list has 22 choices with Burst. With Continuous and
            // FastCellular it has 25.
            DeviceInfo deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterDistressFrequency.ordinal(),
                    UUID.fromString("f36ecb94-0926-4add-ae8d-bdefa87cadab"),
                    "Transmit Rate",
                    "The rate at which routine positions are transmitted, whilst in distress context"
            );

            if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeContinuous))
                deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequencyContinuous.ordinal(), context.getText(R.string.continuous));

            if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeFastCellular)) {
                deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency15sec.ordinal(), context.getText(R.string._15_sec));
                deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency30sec.ordinal(), context.getText(R.string._30_sec));
            }

            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency1min.ordinal(), context.getText(R.string._1_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency2min.ordinal(), context.getText(R.string._2_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency3min.ordinal(), context.getText(R.string._3_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency4min.ordinal(), context.getText(R.string._4_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency5min.ordinal(), context.getText(R.string._5_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency6min.ordinal(), context.getText(R.string._6_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency8min.ordinal(), context.getText(R.string._8_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency10min.ordinal(), context.getText(R.string._10_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency12min.ordinal(), context.getText(R.string._12_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency15min.ordinal(), context.getText(R.string._15_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency20min.ordinal(), context.getText(R.string._20_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency30min.ordinal(), context.getText(R.string._30_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency60min.ordinal(), context.getText(R.string._1_hour));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency90min.ordinal(), context.getText(R.string._90_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency120min.ordinal(), context.getText(R.string._2_hours));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency180min.ordinal(), context.getText(R.string._180_min));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency240min.ordinal(), context.getText(R.string._4_hours));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency360min.ordinal(), context.getText(R.string._6_hours));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency480min.ordinal(), context.getText(R.string._8_hours));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency720min.ordinal(), context.getText(R.string._12_hours));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequency1440min.ordinal(), context.getText(R.string._24_hours));
            deviceInfo.putValue(DistressFrequency.R7GenericDeviceValueDistressFrequencyBurst.ordinal(), context.getText(R.string.burst));

            getDevices().add(deviceInfo);
            distressParams.add(deviceInfo);

            // There are eleven fix periods from 5 s to 20 min. The 20 min step is unconditional
            // here, while the satellite burst list gates it on RevisedFrequency.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterDistressBurstFixPeriod.ordinal(),
                    UUID.fromString("250926a5-d2de-45ea-802d-51c330255e60"),
                    "Burst Position Fix Rate",
                    "Burst mode allows multiple positions within the same transmission. Select how often a position should be acquired. For example, selecting 5-minute position fixes with a 20-minute transmission rate will cause each transmission to contain 4 position fixes."
            );

            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod5sec.ordinal(), context.getText(R.string._5_sec));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod10sec.ordinal(), context.getText(R.string._10_sec));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod15sec.ordinal(), context.getText(R.string._15_sec));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod20sec.ordinal(), context.getText(R.string._20_sec));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod30sec.ordinal(), context.getText(R.string._30_sec));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod1min.ordinal(), context.getText(R.string._1_min));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod2min.ordinal(), context.getText(R.string._2_min));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod5min.ordinal(), context.getText(R.string._5_min));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod10min.ordinal(), context.getText(R.string._10_min));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod15min.ordinal(), context.getText(R.string._15_min));
            deviceInfo.putValue(DistressBurstFixPeriod.R7GenericDeviceValueDistressBurstFixPeriod20min.ordinal(), context.getText(R.string._20_min));

            getDevices().add(deviceInfo);
            distressParams.add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterDistressBurstTransmitPeriod.ordinal(),
                    UUID.fromString("22d5dca5-344d-4297-a373-1c7065a38bc8"),
                    "Burst Transmit Rate",
                    "Burst mode allows multiple positions within the same transmission. Select the rate of transmission"
            );

            // There are the same seven literal transmit periods as the satellite burst transmit
            // entry, keyed by the distress enum.
            deviceInfo.putValue(DistressBurstTransmitPeriod.R7GenericDeviceValueDistressBurstTransmitPeriod1min.ordinal(), "1 min");
            deviceInfo.putValue(DistressBurstTransmitPeriod.R7GenericDeviceValueDistressBurstTransmitPeriod2min.ordinal(), "2 min");
            deviceInfo.putValue(DistressBurstTransmitPeriod.R7GenericDeviceValueDistressBurstTransmitPeriod5min.ordinal(), "5 min");
            deviceInfo.putValue(DistressBurstTransmitPeriod.R7GenericDeviceValueDistressBurstTransmitPeriod10min.ordinal(), "10 min");
            deviceInfo.putValue(DistressBurstTransmitPeriod.R7GenericDeviceValueDistressBurstTransmitPeriod15min.ordinal(), "15 min");
            deviceInfo.putValue(DistressBurstTransmitPeriod.R7GenericDeviceValueDistressBurstTransmitPeriod30min.ordinal(), "30 min");
            deviceInfo.putValue(DistressBurstTransmitPeriod.R7GenericDeviceValueDistressBurstTransmitPeriod60min.ordinal(), "60 min");

            getDevices().add(deviceInfo);
            distressParams.add(deviceInfo);

            if (manager.hasPendingFlag()) {
                // The cellular rate list matches the distress list step for step, with the same
                // optional Continuous and FastCellular entries, keyed by the cellular enum.
                deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterCellularFrequency.ordinal(),
                        UUID.fromString("6c0d60e3-0be7-4363-9f29-f33f4f40603d"),
                        "Transmit Rate",
                        "The rate at which routine positions are transmitted, whilst in cellular context"
                );

                if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeContinuous))
                    deviceInfo.putValue(TrackingFrequency.R7GenericDeviceValueTrackingFrequencyContinuous.ordinal(), context.getText(R.string.continuous));

                if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeFastCellular)) {
                    deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency15sec.ordinal(), context.getText(R.string._15_sec));
                    deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency30sec.ordinal(), context.getText(R.string._30_sec));
                }

                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency1min.ordinal(), context.getText(R.string._1_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency2min.ordinal(), context.getText(R.string._2_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency3min.ordinal(), context.getText(R.string._3_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency4min.ordinal(), context.getText(R.string._4_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency5min.ordinal(), context.getText(R.string._5_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency6min.ordinal(), context.getText(R.string._6_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency8min.ordinal(), context.getText(R.string._8_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency10min.ordinal(), context.getText(R.string._10_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency12min.ordinal(), context.getText(R.string._12_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency15min.ordinal(), context.getText(R.string._15_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency20min.ordinal(), context.getText(R.string._20_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency30min.ordinal(), context.getText(R.string._30_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency60min.ordinal(), context.getText(R.string._1_hour));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency90min.ordinal(), context.getText(R.string._90_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency120min.ordinal(), context.getText(R.string._2_hours));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency180min.ordinal(), context.getText(R.string._180_min));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency240min.ordinal(), context.getText(R.string._4_hours));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency360min.ordinal(), context.getText(R.string._6_hours));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency480min.ordinal(), context.getText(R.string._8_hours));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency720min.ordinal(), context.getText(R.string._12_hours));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequency1440min.ordinal(), context.getText(R.string._24_hours));
                deviceInfo.putValue(CellularFrequency.R7GenericDeviceValueCellularFrequencyBurst.ordinal(), context.getText(R.string.burst));

                getDevices().add(deviceInfo);
                cellularTrackingParams.add(deviceInfo);

                // Matches the distress burst fix list: eleven periods from 5 s to 20 min, all
                // unconditional.
                deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterCellularBurstFixPeriod.ordinal(),
                        UUID.fromString("be021d8d-45ab-4b41-9dc0-4a6610d0884a"),
                        "Burst Position Fix Rate",
                        "Burst mode allows multiple positions within the same transmission. Select how often a position should be acquired. For example, selecting 5-minute position fixes with a 20-minute transmission rate will cause each transmission to contain 4 position fixes."
                );

                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod5sec.ordinal(), context.getText(R.string._5_sec));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod10sec.ordinal(), context.getText(R.string._10_sec));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod15sec.ordinal(), context.getText(R.string._15_sec));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod20sec.ordinal(), context.getText(R.string._20_sec));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod30sec.ordinal(), context.getText(R.string._30_sec));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod1min.ordinal(), context.getText(R.string._1_min));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod2min.ordinal(), context.getText(R.string._2_min));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod5min.ordinal(), context.getText(R.string._5_min));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod10min.ordinal(), context.getText(R.string._10_min));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod15min.ordinal(), context.getText(R.string._15_min));
                deviceInfo.putValue(CellularBurstFixPeriod.R7GenericDeviceValueCellularBurstFixPeriod20min.ordinal(), context.getText(R.string._20_min));

                getDevices().add(deviceInfo);
                cellularTrackingParams.add(deviceInfo);

                deviceInfo = new DeviceInfo(
                        DeviceParameter.R7GenericDeviceParameterCellularBurstTransmitPeriod.ordinal(),
                        UUID.fromString("68b17606-00e2-4e58-affe-d6f4970d59ea"),
                        "Burst Transmit Rate",
                        "Burst mode allows multiple positions within the same transmission. Select the rate of transmission"
                );

                // These are the same seven literal periods, 1 to 60 minutes, as the other two
                // burst transmit lists.
                deviceInfo.putValue(CellularBurstTransmitPeriod.R7GenericDeviceValueCellularBurstTransmitPeriod1min.ordinal(), "1 min");
                deviceInfo.putValue(CellularBurstTransmitPeriod.R7GenericDeviceValueCellularBurstTransmitPeriod2min.ordinal(), "2 min");
                deviceInfo.putValue(CellularBurstTransmitPeriod.R7GenericDeviceValueCellularBurstTransmitPeriod5min.ordinal(), "5 min");
                deviceInfo.putValue(CellularBurstTransmitPeriod.R7GenericDeviceValueCellularBurstTransmitPeriod10min.ordinal(), "10 min");
                deviceInfo.putValue(CellularBurstTransmitPeriod.R7GenericDeviceValueCellularBurstTransmitPeriod15min.ordinal(), "15 min");
                deviceInfo.putValue(CellularBurstTransmitPeriod.R7GenericDeviceValueCellularBurstTransmitPeriod30min.ordinal(), "30 min");
                deviceInfo.putValue(CellularBurstTransmitPeriod.R7GenericDeviceValueCellularBurstTransmitPeriod60min.ordinal(), "60 min");

                getDevices().add(deviceInfo);
                cellularTrackingParams.add(deviceInfo);
            }
        }
    }

    /**
     * Contains two independent blocks. The first, needing Gprs and the pending flag, adds a
     * user-set strategy plus five read-only style entries. The second, needing the pending flag
     * and GprsConfig, prepares the connection fields. A device can get either, both or neither.
     */
    private void addGprsParams() {

        R7DeviceManager manager = R7DeviceManager.getInstance();

        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeGprs) && manager.hasPendingFlag()) {
            DeviceInfo deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterGprsStrategy.ordinal(),
                    UUID.fromString("afe410ab-9478-4ef7-b4c9-119421894ec1"),
                    "GPRS Strategy",
                    "The device can choose to transmit via Iridium Satellite or Cellular (GPRS) network"
            );
            // There are three strategies, Never, Always and Preferred, and the entry goes to
            // Settings.
            deviceInfo.putValue(GprsStrategy.R7GenericDeviceValueGprsStrategyNever.ordinal(), context.getText(R.string.never));
            deviceInfo.putValue(GprsStrategy.R7GenericDeviceValueGprsStrategyAlways.ordinal(), context.getText(R.string.always));
            deviceInfo.putValue(GprsStrategy.R7GenericDeviceValueGprsStrategyPreferred.ordinal(), context.getText(R.string.preferred));

            getDevices().add(deviceInfo);
            settingsParams.add(deviceInfo);

            // MSISDN, SIM, signal, status and network have empty descriptions and belong to no
            // group list, so buildParameterGroups never shows them. They are reached through
            // fetchDevice, which maps the codes 0xE1, 0xE4, 0xD9, 0xDD and 0xE7 to them by
            // parameter index.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterGprsMsisdn.ordinal(),
                    UUID.fromString("edb28027-b017-41b9-b5e1-67ce7fa94c0c"),
                    context.getText(R.string.msisdn),
                    ""
            );
            deviceInfo.setConnected(true);

            getDevices().add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterGprsSim.ordinal(),
                    UUID.fromString("05ee3364-3c87-4890-97eb-bb2ab1b90a93"),
                    context.getText(R.string.sim),
                    ""
            );
            deviceInfo.setConnected(true);

            getDevices().add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterGprsSignal.ordinal(),
                    UUID.fromString("1db4e95c-e99e-4d73-9336-01d86def270a"),
                    context.getText(R.string.signal_strength),
                    ""
            );
            deviceInfo.setConnected(true);

            getDevices().add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterGprsStatus.ordinal(),
                    UUID.fromString("64f40917-ae1d-42e8-95da-86688aab5d42"),
                    context.getText(R.string.status),
                    ""
            );
            deviceInfo.setConnected(true);
            // The status entry is the only one of the five with value labels: eight network
            // technologies from GSM to LTE, all literals.
            deviceInfo.putValue(GprsStatus.R7GenericDeviceValueGprsStatusGsm.ordinal(), "GSM");
            deviceInfo.putValue(GprsStatus.R7GenericDeviceValueGprsStatusGsmCompact.ordinal(), "GSM COMPACT");
            deviceInfo.putValue(GprsStatus.R7GenericDeviceValueGprsStatusUmts.ordinal(), "UMTS");
            deviceInfo.putValue(GprsStatus.R7GenericDeviceValueGprsStatusGsmEdge.ordinal(), "GSM/EDGE");
            deviceInfo.putValue(GprsStatus.R7GenericDeviceValueGprsStatusUmtsHsdpa.ordinal(), "UMTS/HSDPA");
            deviceInfo.putValue(GprsStatus.R7GenericDeviceValueGprsStatusUmtsHsupa.ordinal(), "UMTS/HSUPA");
            deviceInfo.putValue(GprsStatus.R7GenericDeviceValueGprsStatusUmtsHsdpaHsupa.ordinal(), "UMTS/HSDPA/HSUPA");
            deviceInfo.putValue(GprsStatus.R7GenericDeviceValueGprsStatusLte.ordinal(), "LTE");

            getDevices().add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterGprsLocation.ordinal(),
                    UUID.fromString("56450e84-01aa-4958-adfb-50a159c07588"),
                    context.getText(R.string.network),
                    ""
            );
            deviceInfo.setConnected(true);

            getDevices().add(deviceInfo);
        }

        if(manager.hasPendingFlag() && CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeGprsConfig)) {
            // Each NamedValue pairs a GprsParameter ordinal with a title and a hint. The nine
            // fields are the access point name, user and password followed by three address/port
            // pairs. The port hints are empty while the address hints share one resource.
            ArrayList<NamedValue> config = Lists.newList();

            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterApnName.ordinal(), context.getText(R.string.access_point_name), context.getText(R.string.for_gprs_gateway)));
            // The username title is a literal, while its neighbours come from string resources.
            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterApnUsername.ordinal(), "Username", context.getText(R.string.for_access_point)));
            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterApnPassword.ordinal(), context.getText(R.string.password), context.getText(R.string.for_access_point)));
            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterEndpointAddress1.ordinal(), context.getText(R.string.primary_address), context.getText(R.string.ip_addresshostname)));
            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterEndpointPort1.ordinal(), context.getText(R.string.primary_port), ""));
            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterEndpointAddress2.ordinal(), context.getText(R.string.secondary_address), context.getText(R.string.ip_addresshostname)));
            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterEndpointPort2.ordinal(), context.getText(R.string.secondary_port), ""));
            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterEndpointAddress3.ordinal(), context.getText(R.string.tertiary_address), context.getText(R.string.ip_addresshostname)));
            config.add(new NamedValue(GprsParameter.R7GenericDeviceGprsParameterEndpointPort3.ordinal(), context.getText(R.string.tertiary_port), ""));

          new EntryCollection(config);
        }
    }

    /**
     * Contains two independent blocks: altitude-rate, hover and dynamic-model entries under
     * Airborne, and the V-Rotate/V-Stall speed thresholds under VRotateVStall. Every entry uses
     * the five-argument constructor with an option above 255, so indexExtendedParams indexes all
     * of them.
     */
    private void addAirborneParams() {
        if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeAirborne)) {
            // The explicit option 0x100 puts this entry into extendedParams. The last UUID group
            // ends in the same hex digits as the option, a pattern every extended entry in this
            // class follows, e.g. option 0x10A with a UUID ending 010A.
            DeviceInfo deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterAscentDescentAlertMode.ordinal(),
                    0x100,
                    UUID.fromString("00008888-8888-8888-8888-888888880100"),
                            "Altitude Rate Enabled",
                            "Alerts generated by excessive rate of ascent or descent"
            );
            // There are four modes: off, descent only, ascent only and both. The labels are
            // literals.
            deviceInfo.putValue(AscentDescentAlertMode.R7GenericDeviceValueAscentDescentAlertModeOff.ordinal(), "Off");
            deviceInfo.putValue(AscentDescentAlertMode.R7GenericDeviceValueAscentDescentAlertModeDesent.ordinal(), "Desent");
            deviceInfo.putValue(AscentDescentAlertMode.R7GenericDeviceValueAscentDescentAlertModeAsent.ordinal(), "Asent");
            deviceInfo.putValue(AscentDescentAlertMode.R7GenericDeviceValueAscentDescentAlertModeBoth.ordinal(), "Both");

            getDevices().add(deviceInfo);
            airborneAlertParams.add(deviceInfo);

            // The list order differs from option order: ascent rate 0x101, ascent time 0x103,
            // descent rate 0x102, descent time 0x104. Lookups go by option, so only the display
            // sequence follows this order.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterAscentAlertThreshold.ordinal(),
                    0x101,
                    UUID.fromString("00008888-8888-8888-8888-888888880101"),
                            "Ascent Rate",
                            "Maximum acceptable ascent rate. An alert will be generated if this rate is exceeded continuously for the ascent time period"
            );
            // There are five rates from 1000 to 3000 fpm in steps of 500. The descent entry offers
            // the same five.
            deviceInfo.putValue(AscentAlertThreshold.R7GenericDeviceValueAscentAlertThreshold1000.ordinal(), "1000 fpm");
            deviceInfo.putValue(AscentAlertThreshold.R7GenericDeviceValueAscentAlertThreshold1500.ordinal(), "1500 fpm");
            deviceInfo.putValue(AscentAlertThreshold.R7GenericDeviceValueAscentAlertThreshold2000.ordinal(), "2000 fpm");
            deviceInfo.putValue(AscentAlertThreshold.R7GenericDeviceValueAscentAlertThreshold2500.ordinal(), "2500 fpm");
            deviceInfo.putValue(AscentAlertThreshold.R7GenericDeviceValueAscentAlertThreshold3000.ordinal(), "3000 fpm");

            getDevices().add(deviceInfo);
            airborneAlertParams.add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterAscentAlertTimePeriod.ordinal(),
                    0x103,
                    UUID.fromString("00008888-8888-8888-8888-888888880103"),
                            "Ascent Time",
                            "An altitude rate alert will be generated if the maximum ascent rate is continuously exceeded for the entire duration of this time period"
            );
            // There are six periods from 5 to 30 s in steps of 5, and the descent time entry
            // matches them.
            deviceInfo.putValue(AscentAlertTimePeriod.R7GenericDeviceValueAscentAlertTimePeriod5sec.ordinal(), "5 sec");
            deviceInfo.putValue(AscentAlertTimePeriod.R7GenericDeviceValueAscentAlertTimePeriod10sec.ordinal(), "10 sec");
            deviceInfo.putValue(AscentAlertTimePeriod.R7GenericDeviceValueAscentAlertTimePeriod15sec.ordinal(), "15 sec");
            deviceInfo.putValue(AscentAlertTimePeriod.R7GenericDeviceValueAscentAlertTimePeriod20sec.ordinal(), "20 sec");
            deviceInfo.putValue(AscentAlertTimePeriod.R7GenericDeviceValueAscentAlertTimePeriod25sec.ordinal(), "25 sec");
            deviceInfo.putValue(AscentAlertTimePeriod.R7GenericDeviceValueAscentAlertTimePeriod30sec.ordinal(), "30 sec");

            getDevices().add(deviceInfo);
            airborneAlertParams.add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterDescentAlertThreshold.ordinal(),
                    0x102,
                    UUID.fromString("00008888-8888-8888-8888-888888880102"),
                            "Descent Rate",
                            "Maximum acceptable descent rate.  An alert will be generated if this rate is exceeded continuously for the descent time period"
            );
            deviceInfo.putValue(DescentAlertThreshold.R7GenericDeviceValueDescentAlertThreshold1000.ordinal(), "1000 fpm");
            deviceInfo.putValue(DescentAlertThreshold.R7GenericDeviceValueDescentAlertThreshold1500.ordinal(), "1500 fpm");
            deviceInfo.putValue(DescentAlertThreshold.R7GenericDeviceValueDescentAlertThreshold2000.ordinal(), "2000 fpm");
            deviceInfo.putValue(DescentAlertThreshold.R7GenericDeviceValueDescentAlertThreshold2500.ordinal(), "2500 fpm");
            deviceInfo.putValue(DescentAlertThreshold.R7GenericDeviceValueDescentAlertThreshold3000.ordinal(), "3000 fpm");

            getDevices().add(deviceInfo);
            airborneAlertParams.add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterDescentAlertTimePeriod.ordinal(),
                    0x104,
                    UUID.fromString("00008888-8888-8888-8888-888888880104"),
                            "Descent Time",
                            "An altitude rate alert will be generated if the maximum descent rate is continuously exceeded for the entire duration of this time period"
            );
            deviceInfo.putValue(DescentAlertTimePeriod.R7GenericDeviceValueDescentAlertTimePeriod5sec.ordinal(), "5 sec");
            deviceInfo.putValue(DescentAlertTimePeriod.R7GenericDeviceValueDescentAlertTimePeriod10sec.ordinal(), "10 sec");
            deviceInfo.putValue(DescentAlertTimePeriod.R7GenericDeviceValueDescentAlertTimePeriod15sec.ordinal(), "15 sec");
            deviceInfo.putValue(DescentAlertTimePeriod.R7GenericDeviceValueDescentAlertTimePeriod20sec.ordinal(), "20 sec");
            deviceInfo.putValue(DescentAlertTimePeriod.R7GenericDeviceValueDescentAlertTimePeriod25sec.ordinal(), "25 sec");
            deviceInfo.putValue(DescentAlertTimePeriod.R7GenericDeviceValueDescentAlertTimePeriod30sec.ordinal(), "30 sec");

            getDevices().add(deviceInfo);
            airborneAlertParams.add(deviceInfo);

            // Three flight modes are offered: off, hover events, or fixed-wing takeoff/landing
            // events.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterHoverAlertStatus.ordinal(),
                    0x109,
                    UUID.fromString("00008888-8888-8888-8888-888888880109"),
                            "Flight Status Mode",
                            "Alerts can be generated for hover events, or takeoff/landing events "
            );
            deviceInfo.putValue(HoverAlertStatus.R7GenericDeviceValueHoverAlertStatusOff.ordinal(), "Off");
            deviceInfo.putValue(HoverAlertStatus.R7GenericDeviceValueHoverAlertStatusHover.ordinal(), "Hover");
            deviceInfo.putValue(HoverAlertStatus.R7GenericDeviceValueHoverAlertStatusFixedWing.ordinal(), "Fixed-Wing");

            devices.add(deviceInfo);
            airborneAlertParams.add(deviceInfo);

            // This entry goes into gpsParams, so it is shown under Settings > GPS rather than with
            // the other airborne entries. It still depends on the Airborne capability.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterGpsDynamicPlatformModel.ordinal(),
                    0x105,
                    UUID.fromString("00008888-8888-8888-8888-888888880105"),
                            "Dynamic Model",
                            "Configure the Dynamic Platform Model used by the GPS to assist acquisition"
            );
            deviceInfo.putValue(GpsDynamicPlatformModel.R7GenericDeviceValueGpsDynamicPlatformModelPortable.ordinal(), "Portable");
            deviceInfo.putValue(GpsDynamicPlatformModel.R7GenericDeviceValueGpsDynamicPlatformModelAutomotive.ordinal(), "Automotive");
            deviceInfo.putValue(GpsDynamicPlatformModel.R7GenericDeviceValueGpsDynamicPlatformModelMarine.ordinal(), "Marine");
            deviceInfo.putValue(GpsDynamicPlatformModel.R7GenericDeviceValueGpsDynamicPlatformModelAirborne.ordinal(), "Airborne");

            getDevices().add(deviceInfo);
            gpsParams.add(deviceInfo);
        }

        // This capability is checked separately from Airborne, yet both of its entries join
        // airborneAlertParams. That group is placed under Alerts only when HoverResume is
        // supported.
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeVRotateVStall)) {
            DeviceInfo deviceInfo = new DeviceInfo(
                                DeviceParameter.R7GenericDeviceParameterAirborneVRotate.ordinal(),
                                0x10A,
                                UUID.fromString("00008888-8888-8888-8888-88888888010A"),
                                "V-Rotate",
                                "Speed threshold (knots) that causes a takeoff event");

            // There are 127 choices from 0 to 252 knots in steps of two, each labelled with the
            // bare number.
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate0.ordinal(), "0");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate2.ordinal(), "2");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate4.ordinal(), "4");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate6.ordinal(), "6");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate8.ordinal(), "8");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate10.ordinal(), "10");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate12.ordinal(), "12");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate14.ordinal(), "14");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate16.ordinal(), "16");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate18.ordinal(), "18");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate20.ordinal(), "20");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate22.ordinal(), "22");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate24.ordinal(), "24");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate26.ordinal(), "26");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate28.ordinal(), "28");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate30.ordinal(), "30");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate32.ordinal(), "32");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate34.ordinal(), "34");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate36.ordinal(), "36");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate38.ordinal(), "38");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate40.ordinal(), "40");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate42.ordinal(), "42");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate44.ordinal(), "44");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate46.ordinal(), "46");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate48.ordinal(), "48");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate50.ordinal(), "50");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate52.ordinal(), "52");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate54.ordinal(), "54");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate56.ordinal(), "56");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate58.ordinal(), "58");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate60.ordinal(), "60");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate62.ordinal(), "62");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate64.ordinal(), "64");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate66.ordinal(), "66");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate68.ordinal(), "68");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate70.ordinal(), "70");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate72.ordinal(), "72");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate74.ordinal(), "74");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate76.ordinal(), "76");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate78.ordinal(), "78");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate80.ordinal(), "80");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate82.ordinal(), "82");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate84.ordinal(), "84");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate86.ordinal(), "86");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate88.ordinal(), "88");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate90.ordinal(), "90");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate92.ordinal(), "92");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate94.ordinal(), "94");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate96.ordinal(), "96");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate98.ordinal(), "98");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate100.ordinal(), "100");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate102.ordinal(), "102");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate104.ordinal(), "104");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate106.ordinal(), "106");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate108.ordinal(), "108");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate110.ordinal(), "110");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate112.ordinal(), "112");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate114.ordinal(), "114");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate116.ordinal(), "116");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate118.ordinal(), "118");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate120.ordinal(), "120");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate122.ordinal(), "122");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate124.ordinal(), "124");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate126.ordinal(), "126");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate128.ordinal(), "128");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate130.ordinal(), "130");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate132.ordinal(), "132");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate134.ordinal(), "134");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate136.ordinal(), "136");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate138.ordinal(), "138");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate140.ordinal(), "140");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate142.ordinal(), "142");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate144.ordinal(), "144");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate146.ordinal(), "146");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate148.ordinal(), "148");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate150.ordinal(), "150");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate152.ordinal(), "152");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate154.ordinal(), "154");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate156.ordinal(), "156");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate158.ordinal(), "158");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate160.ordinal(), "160");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate162.ordinal(), "162");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate164.ordinal(), "164");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate166.ordinal(), "166");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate168.ordinal(), "168");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate170.ordinal(), "170");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate172.ordinal(), "172");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate174.ordinal(), "174");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate176.ordinal(), "176");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate178.ordinal(), "178");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate180.ordinal(), "180");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate182.ordinal(), "182");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate184.ordinal(), "184");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate186.ordinal(), "186");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate188.ordinal(), "188");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate190.ordinal(), "190");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate192.ordinal(), "192");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate194.ordinal(), "194");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate196.ordinal(), "196");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate198.ordinal(), "198");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate200.ordinal(), "200");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate202.ordinal(), "202");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate204.ordinal(), "204");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate206.ordinal(), "206");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate208.ordinal(), "208");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate210.ordinal(), "210");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate212.ordinal(), "212");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate214.ordinal(), "214");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate216.ordinal(), "216");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate218.ordinal(), "218");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate220.ordinal(), "220");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate222.ordinal(), "222");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate224.ordinal(), "224");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate226.ordinal(), "226");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate228.ordinal(), "228");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate230.ordinal(), "230");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate232.ordinal(), "232");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate234.ordinal(), "234");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate236.ordinal(), "236");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate238.ordinal(), "238");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate240.ordinal(), "240");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate242.ordinal(), "242");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate244.ordinal(), "244");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate246.ordinal(), "246");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate248.ordinal(), "248");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate250.ordinal(), "250");
            deviceInfo.putValue(AirborneVRotate.R7GenericDeviceValueAirborneVRotate252.ordinal(), "252");


            getDevices().add(deviceInfo);
            airborneAlertParams.add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterAirborneVStall.ordinal(),
                    0x10B,
                    UUID.fromString("00008888-8888-8888-8888-88888888010B"),
                            "V-Stall",
                            "Speed threshold (knots) that causes a landing event");

            // There are 63 choices from 0 to 124 knots in steps of two, half the range offered for
            // V-Rotate.
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall0.ordinal(), "0");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall2.ordinal(), "2");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall4.ordinal(), "4");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall6.ordinal(), "6");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall8.ordinal(), "8");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall10.ordinal(), "10");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall12.ordinal(), "12");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall14.ordinal(), "14");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall16.ordinal(), "16");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall18.ordinal(), "18");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall20.ordinal(), "20");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall22.ordinal(), "22");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall24.ordinal(), "24");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall26.ordinal(), "26");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall28.ordinal(), "28");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall30.ordinal(), "30");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall32.ordinal(), "32");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall34.ordinal(), "34");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall36.ordinal(), "36");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall38.ordinal(), "38");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall40.ordinal(), "40");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall42.ordinal(), "42");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall44.ordinal(), "44");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall46.ordinal(), "46");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall48.ordinal(), "48");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall50.ordinal(), "50");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall52.ordinal(), "52");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall54.ordinal(), "54");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall56.ordinal(), "56");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall58.ordinal(), "58");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall60.ordinal(), "60");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall62.ordinal(), "62");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall64.ordinal(), "64");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall66.ordinal(), "66");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall68.ordinal(), "68");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall70.ordinal(), "70");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall72.ordinal(), "72");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall74.ordinal(), "74");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall76.ordinal(), "76");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall78.ordinal(), "78");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall80.ordinal(), "80");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall82.ordinal(), "82");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall84.ordinal(), "84");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall86.ordinal(), "86");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall88.ordinal(), "88");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall90.ordinal(), "90");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall92.ordinal(), "92");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall94.ordinal(), "94");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall96.ordinal(), "96");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall98.ordinal(), "98");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall100.ordinal(), "100");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall102.ordinal(), "102");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall104.ordinal(), "104");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall106.ordinal(), "106");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall108.ordinal(), "108");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall110.ordinal(), "110");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall112.ordinal(), "112");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall114.ordinal(), "114");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall116.ordinal(), "116");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall118.ordinal(), "118");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall120.ordinal(), "120");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall122.ordinal(), "122");
            deviceInfo.putValue(AirborneVStallValue.R7GenericDeviceValueAirborneVStall124.ordinal(), "124");

            getDevices().add(deviceInfo);
            airborneAlertParams.add(deviceInfo);
        }

    }

    /**
     * One capability drives three entries in two groups: auto-resume switch and distance go under
     * Tracking > Advanced, and the debug log mode goes under Settings > Advanced.
     * buildParameterGroups adds the Tracking > Advanced subgroup under the same check.
     */
    private void addHoverResumeParams()
    {
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeHoverResume)) {
            DeviceInfo deviceInfo;

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterAutoResumeStatus.ordinal(),
                    0x107,
                    UUID.fromString("00008888-8888-8888-8888-888888880107"),
                            "Auto Resume Enabled",
                            "If suspended, tracking will automatically resume if the device travels a certain distance");
            deviceInfo.putValue(AutoResumeStatus.R7GenericDeviceValueAutoResumeStatusOff.ordinal(), "Off");
            deviceInfo.putValue(AutoResumeStatus.R7GenericDeviceValueAutoResumeStatusOn.ordinal(), "On");

            devices.add(deviceInfo);
            advancedTrackingParams.add(deviceInfo);

            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterAutoResumeDistance.ordinal(),
                    0x108,
                    UUID.fromString("00008888-8888-8888-8888-888888880108"),
                            "Auto Resume Distance",
                            "The distance at which auto-resume will be triggered");
            // There are four trigger distances, 2, 3, 5 and 10 km, as literals.
            deviceInfo.putValue(AutoResumeDistance.R7GenericDeviceValueAutoResumeDistance2km.ordinal(), "2km");
            deviceInfo.putValue(AutoResumeDistance.R7GenericDeviceValueAutoResumeDistance3km.ordinal(), "3km");
            deviceInfo.putValue(AutoResumeDistance.R7GenericDeviceValueAutoResumeDistance5km.ordinal(), "5km");
            deviceInfo.putValue(AutoResumeDistance.R7GenericDeviceValueAutoResumeDistance10km.ordinal(), "10km");

            devices.add(deviceInfo);
            advancedTrackingParams.add(deviceInfo);


            // Option 0x106 is lower than the auto-resume options added just above. extendedParams
            // is keyed by option, so the order of adds does not affect lookups.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterDebugLogging.ordinal(),
                    0x106,
                    UUID.fromString("00008888-8888-8888-8888-888888880106"),
                            "Debug Log Mode",
                            "Logz data can be output or stored for debug purposes");
            deviceInfo.putValue(DebugLogging.R7GenericDeviceValueDebugLoggingNone.ordinal(), "None");
            deviceInfo.putValue(DebugLogging.R7GenericDeviceValueDebugLoggingInternal.ordinal(), "Internal");
            deviceInfo.putValue(DebugLogging.R7GenericDeviceValueDebugLoggingExternal.ordinal(), "External");

            devices.add(deviceInfo);
            advancedSettingsParams.add(deviceInfo);
        }
    }

    /**
     * Adds the read-out entries that lead the device list. GPS, Iridium and Power are always
     * present and use the four-argument constructor. Context, Watch Me and Self Test depend on
     * capabilities and use extended options 0x10D, 0x10E and 0x10F, which makes them reachable
     * through fetchDevice. None of them joins a group list.
     */
    private void addStatusParams() {
        DeviceInfo deviceInfo = new DeviceInfo(
                DeviceParameter.R7GenericDeviceParameterGpsStatus.ordinal(),
                UUID.fromString("9c6edb37-11e7-4055-9fc7-ee27d10d6848"),
                "GPS",
                ""
        );
        deviceInfo.setConnected(true);

        getDevices().add(deviceInfo);

        deviceInfo = new DeviceInfo(
                DeviceParameter.R7GenericDeviceParameterIridiumStatus.ordinal(),
                UUID.fromString("0063046d-51f7-4c5b-be3a-37fce82a5500"),
                "Iridium",
                ""
        );
        deviceInfo.setConnected(true);

        getDevices().add(deviceInfo);

        deviceInfo = new DeviceInfo(
                DeviceParameter.R7GenericDeviceParameterPowerStatus.ordinal(),
                UUID.fromString("811ce202-883e-4aea-af13-420353c05f7e"),
                "Power",
                ""
        );
        deviceInfo.setConnected(true);

        getDevices().add(deviceInfo);

        if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeContextReporting)) {
            // Four contexts are always labelled: Off, Distress, Cellular and Satellite.
            // DistressContext adds two more that name the transmission path, for up to six.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterContext.ordinal(),
                    0x10D,
                    UUID.fromString("00008888-8888-8888-8888-88888888010D"),
                    "Context",
                    ""
            );
            deviceInfo.setConnected(true);
            deviceInfo.putValue(ContextMode.R7GenericDeviceValueContextOff.ordinal(), "Off");
            deviceInfo.putValue(ContextMode.R7GenericDeviceValueContextDistress.ordinal(), "Distress");
            deviceInfo.putValue(ContextMode.R7GenericDeviceValueContextCellular.ordinal(), "Cellular");
            deviceInfo.putValue(ContextMode.R7GenericDeviceValueContextSatellite.ordinal(), "Satellite");

            if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeDistressContext))
            {
                deviceInfo.putValue(ContextMode.R7GenericDeviceValueContextCellularDistress.ordinal(), "Distress (Cellular TX)");
                deviceInfo.putValue(ContextMode.R7GenericDeviceValueContextSatelliteDistress.ordinal(), "Distress (Satellite TX)");
            }

            getDevices().add(deviceInfo);
        }

        if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeWatchMe)) {

            // There are four states, and two of them mark a request sent but not yet confirmed.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterWatchState.ordinal(),
                    0x10E,
                    UUID.fromString("00008888-8888-8888-8888-88888888010E"),
                    "Watch Me State",
                    ""
            );
            deviceInfo.setConnected(true);
            deviceInfo.putValue(WatchMeState.R7GenericDeviceValueWatchMeStateOff.ordinal(), "Off");
            deviceInfo.putValue(WatchMeState.R7GenericDeviceValueWatchMeStateOn.ordinal(), "On");
            deviceInfo.putValue(WatchMeState.R7GenericDeviceValueWatchMeStateOnRequestSent.ordinal(), "On (Pending)");
            deviceInfo.putValue(WatchMeState.R7GenericDeviceValueWatchMeStateOffRequestSent.ordinal(), "Off (Pending)");

            getDevices().add(deviceInfo);
        }

        if (CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeSelfTest)) {
            // This entry has no value labels, unlike Context and Watch Me.
            deviceInfo = new DeviceInfo(
                    DeviceParameter.R7GenericDeviceParameterContext.ordinal(),
                    0x10F,
                    UUID.fromString("00008888-8888-8888-8888-88888888010F"),
                    "Self Test Result",
                    ""
            );
            deviceInfo.setConnected(true);

            getDevices().add(deviceInfo);
        }
    }

    /**
     * Walks the whole device list once. Only entries whose option exceeds 255 are stored, so
     * fetchDevice(0x10A), i.e. 266, finds V-Rotate only if VRotateVStall created it. If two
     * entries shared an option, HashMap.put would keep the later one.
     */
    private void indexExtendedParams()
    {
        for(DeviceInfo device : getDevices()) {
            if (device.getOption() > 255)
                extendedParams.put(device.getOption(), device);
        }
    }

    /**
     * Turns the seventeen group lists into titled DeviceGroup objects. Leaf groups get an empty
     * subgroup list. Tracking, Settings and Alerts get nested subgroups, and the product name from
     * getProductName is spliced into several descriptions.
     */
    private void buildParameterGroups()
    {
        // Resolved once so that every description uses the same name, e.g. "RockAIR will use these
        // settings…" on GF firmware.
        String productName = getProductName();

        // One empty list instance is passed as the subgroup list of every leaf group, so adding to
        // it through any group would give all of them that subgroup. params stays empty and is
        // used only as the Alerts group's own parameter list.
        ArrayList<DeviceGroup> noGroups = Lists.newList();
        ArrayList<DeviceInfo> params = Lists.newList();

        DeviceGroup cellularContext = new DeviceGroup(
                "Tracking > Cellular Context",
                productName + " will use these settings for routine position reporting when in Cellular context",
                cellularTrackingParams,
                noGroups
        );

        DeviceGroup satelliteContext = new DeviceGroup(
                "Tracking > Satellite Context",
                productName + " will use these settings for routine position reporting when in satellite context",
                satelliteTrackingParams,
                noGroups
        );

        DeviceGroup activitySense = new DeviceGroup(
                "Tracking > ActivitySense",
                productName + " can automatically switch from normal routine tracking rate, to burst mode rate when activity is detected",
                activitySenseParams,
                noGroups
        );

        DeviceGroup distressContext = new DeviceGroup(
                "Tracking > Distress Context",
                productName + " will use these settings for routine position reporting when in Distress context",
                distressParams,
                noGroups
        );

        DeviceGroup advancedTracking = new DeviceGroup(
                "Tracking > Advanced",
                "",
                advancedTrackingParams,
                noGroups
        );

        // Satellite Context always comes first. For example, with ContextualReporting but no
        // pending flag and no HoverResume, the subgroups are Satellite Context, Distress Context
        // and ActivitySense. The Cellular and Distress checks mirror the conditions under which
        // addDistressParams filled those lists.
        ArrayList<DeviceGroup> trackingGroups = Lists.newList();
        trackingGroups.add(satelliteContext);

        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeContextualReporting))
        {
            if(R7DeviceManager.getInstance().hasPendingFlag())
                trackingGroups.add(cellularContext);

            trackingGroups.add(distressContext);
        }

        trackingGroups.add(activitySense);

        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeHoverResume))
            trackingGroups.add(advancedTracking);

        DeviceGroup tracking = new DeviceGroup(
                "Tracking",
                "",
                trackingParams,
                trackingGroups
        );
        // This is the only group whose enabled state is set explicitly in this method.
        tracking.setEnabled(true);

        DeviceGroup gps = new DeviceGroup(
                "Settings > GPS",
                "Advanced GPS settings",
                gpsParams,
                noGroups
        );

        DeviceGroup advancedSettings = new DeviceGroup(
                "Settings > Advanced",
                "",
                advancedSettingsParams,
                noGroups
        );

        // Settings holds the external power, notify and GPRS strategy entries directly, with GPS
        // and Advanced as its two subgroups.
        DeviceGroup settings = new DeviceGroup(
                "Settings",
                "",
                settingsParams,
                Lists.listOf(new DeviceGroup[]{gps, advancedSettings})
        );

        DeviceGroup mailbox = new DeviceGroup(
                "Mailbox",
                "",
                mailboxParams,
                noGroups
        );

        DeviceGroup logging = new DeviceGroup(
                "Logging",
                "",
                loggingParams,
                noGroups
        );

        DeviceGroup externalData = new DeviceGroup(
                "External Data",
                "",
                externalDataParams,
                noGroups
        );

        DeviceGroup temperatureAlert = new DeviceGroup(
                "Alerts > Temperature",
                "An alert can be transmitted if the temperature is above or below defined thresholds",
                temperatureAlertParams,
                noGroups
        );

        DeviceGroup powerLossAlert = new DeviceGroup(
                "Alerts > Power Loss",
                "An alert can be transmitted if the external power supply is removed",
                powerLossAlertParams,
                noGroups
        );

        DeviceGroup geofenceAlert = new DeviceGroup(
                "Alerts > Geofence",
                "An alert can be transmitted if " + productName + " travels further than a specified distance from a fixed point, or transitions a pre-programmed polyfence",
                geofenceAlertParams,
                noGroups
        );

        DeviceGroup collisionAlert = new DeviceGroup(
                "Alerts > Collision",
                "An alert can be transmitted if a collision is detected",
                collisionAlertParams,
                noGroups
        );

        DeviceGroup airborneAlert = new DeviceGroup(
                "Alerts > Airbourne",
                "Alerts for airborne-specific features",
                airborneAlertParams,
                noGroups
        );

        ArrayList<DeviceGroup> alertGroups = Lists.newList();

        // Airborne Alerts is included only when HoverResume is supported, regardless of the
        // Airborne capability that filled its list. The other four subgroups always appear, in the
        // order collision, geofence, power loss, temperature.
        if(CapabilityChecker.isSupported(this, DeviceCapabilityType.DeviceCapabilityTypeHoverResume))
            alertGroups = Lists.listOf(new DeviceGroup[]{collisionAlert, airborneAlert, geofenceAlert, powerLossAlert, temperatureAlert});
        else
            alertGroups = Lists.listOf(new DeviceGroup[]{collisionAlert, geofenceAlert, powerLossAlert, temperatureAlert});

        // Alerts has no parameters of its own: its list is the empty params list, and all of its
        // content sits in the subgroups.
        DeviceGroup alerts = new DeviceGroup(
                "Alerts",
                "",
                params,
                alertGroups
        );

        // The top-level order is Tracking, Alerts, Mailbox, External Data, Settings and Logging.
        Lists.listOf(new DeviceGroup[]{tracking, alerts, mailbox, externalData, settings, logging});
    }

    /**
     * Routes a device payload to the entry registered under that UUID, which then parses it
     * itself. Data for a UUID with no entry, such as a capability that was not built, is dropped
     * without error.
     */
    @Override
    public void sendData(UUID uuid, byte[] data) {

        DeviceInfo info = findByUuid(uuid);

        if(info != null)
            info.parseData(data);
    }

    /**
     * Sends the enum ordinal as the request index through the session's handleRequest. The value
     * depends on where the constant is declared in DeviceParameter.
     */
    public void requestParameter(DeviceParameter parameter)
    {
        handleRequest(parameter.ordinal());
    }

    /**
     * Resolves a device option code to an entry. Five codes at or below 255 map to the GPRS
     * read-outs through findByIndex. Codes above 255 use the map built by indexExtendedParams. Any
     * other code at or below 255 gives null. For example, 0xDD returns the GPRS status entry, and
     * 0x10C (268) returns null because no entry uses that option.
     */
    @Override
    public DeviceInfo fetchDevice(int option) {

        if(option == 0xE1) // msisdn
            return findByIndex(DeviceParameter.R7GenericDeviceParameterGprsMsisdn.ordinal());

        if(option == 0xE4) // sim
            return findByIndex(DeviceParameter.R7GenericDeviceParameterGprsSim.ordinal());

        if(option == 0xD9) // signal
            return findByIndex(DeviceParameter.R7GenericDeviceParameterGprsSignal.ordinal());

        if(option == 0xDD) // status
            return findByIndex(DeviceParameter.R7GenericDeviceParameterGprsStatus.ordinal());

        if(option == 0xE7) // location
            return findByIndex(DeviceParameter.R7GenericDeviceParameterGprsLocation.ordinal());

        if(option > 255)
            return extendedParams.get(option);

        return null;
    }

    /**
     * Re-requests only the GPS and Iridium status; no configurable parameter is requested here.
     */
    @Override
    public void reset() {
        requestParameter(DeviceParameter.R7GenericDeviceParameterGpsStatus);
        requestParameter(DeviceParameter.R7GenericDeviceParameterIridiumStatus);
    }

    /**
     * The first matching firmware check decides the name: GF firmware before TS, then YB3, so
     * firmware matching more than one check gets the earlier name. TS and YB3 names also depend on
     * whether the app package contains "ybconnect". Anything else gets "Device".
     */
    public String getProductName()
    {
        // Reads the context through the manager singleton because the instance field is null once
        // construction ends, and this public method can be called afterwards.
        Boolean packageYb = R7DeviceManager.getInstance().getContext().getPackageName().contains("ybconnect");

        if(CapabilityChecker.isGfFirmware(this))
            return "RockAIR";

        if(CapabilityChecker.isTsFirmware(this))
            return packageYb ? "YB3i" : "RockFLEET";

        if(CapabilityChecker.isYb3Firmware(this))
            return packageYb ? "YB3" : "RockSTAR";

        return "Device";
    }
}
