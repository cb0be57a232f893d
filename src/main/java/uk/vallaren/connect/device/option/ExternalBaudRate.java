/*
 * Six baud rates for the external serial link, ascending from 4800 to 115200. Each step doubles
 * except 38400 to 57600, which is 1.5 times.
 */
package uk.vallaren.connect.device.option;

public enum ExternalBaudRate {

    R7GenericDeviceValueExternalBaudRate4800, /* 4800 */
    R7GenericDeviceValueExternalBaudRate9600, /* 9600 */
    R7GenericDeviceValueExternalBaudRate19200, /* 19200 */
    R7GenericDeviceValueExternalBaudRate38400, /* 38400 */
    R7GenericDeviceValueExternalBaudRate57600, /* 57600 */
    R7GenericDeviceValueExternalBaudRate115200 /* 115200 */
};
