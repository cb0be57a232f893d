/*
 * Geofence alert mode: off, on, or on with a polyfence, at ordinals 0 to 2.
 */
package uk.vallaren.connect.device.option;

public enum AlertsGeofenceStatus {

    R7GenericDeviceValueAlertsGeofenceStatusOff, /* Off */
    R7GenericDeviceValueAlertsGeofenceStatusOn, /* On */
    R7GenericDeviceValueAlertsGeofenceStatusOnPolyfence /* Polyfence */
};
