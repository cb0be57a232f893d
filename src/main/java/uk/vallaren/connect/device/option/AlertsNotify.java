/*
 * How an alert is signalled: none, audible, visual, or both, with Both last at ordinal 3.
 */
package uk.vallaren.connect.device.option;

public enum AlertsNotify {

    R7GenericDeviceValueAlertsNotifyNone, /* None */
    R7GenericDeviceValueAlertsNotifyAudible, /* Audible */
    R7GenericDeviceValueAlertsNotifyVisual, /* Visual */
    R7GenericDeviceValueAlertsNotifyBoth /* Both */
};
