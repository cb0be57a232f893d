/*
 * Which vertical alerts are active: off, descent only, ascent only, or both, with descent declared
 * before ascent.
 */
package uk.vallaren.connect.device.option;

public enum AscentDescentAlertMode {

    R7GenericDeviceValueAscentDescentAlertModeOff, /* Off */
    R7GenericDeviceValueAscentDescentAlertModeDesent, /* Descent */
    R7GenericDeviceValueAscentDescentAlertModeAsent, /* Ascent */
    R7GenericDeviceValueAscentDescentAlertModeBoth /* Both */
};
