/*
 * An on/off switch for auto-resume, with Off at ordinal 0.
 */
package uk.vallaren.connect.device.option;

public enum AutoResumeStatus {

    R7GenericDeviceValueAutoResumeStatusOff, /* Off */
    R7GenericDeviceValueAutoResumeStatusOn /* On */
};
