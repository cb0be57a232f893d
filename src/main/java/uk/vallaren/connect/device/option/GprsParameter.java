/*
 * Names nine parameters: the APN name, three endpoint addresses, three endpoint ports, and the APN
 * username and password.
 */
package uk.vallaren.connect.device.option;

public enum GprsParameter {
    R7GenericDeviceGprsParameterApnName,
    /**
     * Address N has ordinal N and port N has ordinal N + 3, so Address1 is 1 and Port1 is 4.
     */
    R7GenericDeviceGprsParameterEndpointAddress1,
    R7GenericDeviceGprsParameterEndpointAddress2,
    R7GenericDeviceGprsParameterEndpointAddress3,
    R7GenericDeviceGprsParameterEndpointPort1,
    R7GenericDeviceGprsParameterEndpointPort2,
    R7GenericDeviceGprsParameterEndpointPort3,
    R7GenericDeviceGprsParameterApnUsername,
    R7GenericDeviceGprsParameterApnPassword
}
