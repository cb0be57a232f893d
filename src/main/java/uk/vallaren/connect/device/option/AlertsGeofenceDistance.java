/*
 * Seven geofence distances ascending from 25m to 3km. The unit switches from metres to kilometres
 * at 1km, so the names mix m and km suffixes.
 */
package uk.vallaren.connect.device.option;

public enum AlertsGeofenceDistance {

    R7GenericDeviceValueAlertsGeofenceDistance25m, /* 25m */
    R7GenericDeviceValueAlertsGeofenceDistance50m, /* 50m */
    R7GenericDeviceValueAlertsGeofenceDistance100m, /* 100m */
    R7GenericDeviceValueAlertsGeofenceDistance250m, /* 250m */
    R7GenericDeviceValueAlertsGeofenceDistance1km, /* 1km */
    R7GenericDeviceValueAlertsGeofenceDistance2km, /* 2km */
    R7GenericDeviceValueAlertsGeofenceDistance3km /* 3km */
};
