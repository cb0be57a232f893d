/*
 * Transmission message format: standard, compact, or AES, declared at ordinals 0 to 2.
 */
package uk.vallaren.connect.device.option;

public enum TransmissionFormat {

    R7GenericDeviceValueTransmissionFormatStandard, /* Standard */
    R7GenericDeviceValueTransmissionFormatCompact, /* Compact */
    R7GenericDeviceValueTransmissionFormatAes /* AES */
};
