package uk.vallaren.connect.device.option;

public enum ExternalStatus {

    R7GenericDeviceValueExternalStatusOff, /* None */
    R7GenericDeviceValueExternalStatusNMEA, /* NMEA */
    R7GenericDeviceValueExternalStatusHydrosphere, /* Hydrosphere */
    R7GenericDeviceValueExternalStatusSerialApi, /* Serial API */
    R7GenericDeviceValueExternalStatusMaximet, /* Maximet */
    R7GenericDeviceValueExternalStatusMaximetGmx200, /* Maximet GMX200 */
    R7GenericDeviceValueExternalStatusWave, /* Wave */
    R7GenericDeviceValueExternalStatusVWTP3, /* VWTP3 */

    /**
     * This one uses a different name prefix from the others but is still part of this enum, at
     * ordinal 8.
     */
    DeviceCapabilityTypeDaliaFPSO /*FPSO mode*/
};
