package uk.vallaren.connect.device.option;

/**
 * Two separate On modes, Hover and FixedWing, follow Off at ordinal 0.
 */
public enum HoverAlertStatus {

    R7GenericDeviceValueHoverAlertStatusOff, /* Off */
    R7GenericDeviceValueHoverAlertStatusHover, /* On Hover Mode */
    R7GenericDeviceValueHoverAlertStatusFixedWing /*  On Fixed Wing Mode */
};
