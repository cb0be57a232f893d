/*
 * Disables or enables the external MobWatcher, with Off labelled Disabled at ordinal 0.
 */
package uk.vallaren.connect.device.option;

public enum ExternalMobWatcher {

    R7GenericDeviceValueExternalMobWatcherOff, /* Disabled */
    R7GenericDeviceValueExternalMobWatcherOn /* Enabled */
};
