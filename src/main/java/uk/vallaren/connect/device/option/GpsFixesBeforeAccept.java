/*
 * Fixes required before a GPS position is accepted (1, 5, 10 or 20), followed by an Unknown
 * constant with no count.
 */
package uk.vallaren.connect.device.option;

public enum GpsFixesBeforeAccept {

    R7GenericDeviceValueGPSFixesbeforeaccept1Fix, /* 1 Fix */
    R7GenericDeviceValueGPSFixesbeforeaccept5Fix, /* 5 Fix */
    R7GenericDeviceValueGPSFixesbeforeaccept10Fix, /* 10 Fix */
    R7GenericDeviceValueGPSFixesbeforeaccept20Fix, /* 20 Fix */
    R7GenericDeviceValueGPSFixesbeforeacceptUnknown
};
