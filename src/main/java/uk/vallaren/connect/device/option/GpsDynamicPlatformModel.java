/*
 * The GPS dynamic platform model: portable, automotive, marine or airborne, declared at ordinals 0
 * to 3.
 */
package uk.vallaren.connect.device.option;

public enum GpsDynamicPlatformModel {

    R7GenericDeviceValueGpsDynamicPlatformModelPortable, /* Portable */
    R7GenericDeviceValueGpsDynamicPlatformModelAutomotive, /* Automotive */
    R7GenericDeviceValueGpsDynamicPlatformModelMarine, /* Marine */
    R7GenericDeviceValueGpsDynamicPlatformModelAirborne /* Airborne */
};
