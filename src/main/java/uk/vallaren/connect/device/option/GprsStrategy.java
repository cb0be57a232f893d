/*
 * When GPRS is used: never, always, or preferred, at ordinals 0 to 2.
 */
package uk.vallaren.connect.device.option;

public enum GprsStrategy {

    R7GenericDeviceValueGprsStrategyNever, /* Never */
    R7GenericDeviceValueGprsStrategyAlways, /* Always */
    R7GenericDeviceValueGprsStrategyPreferred /* Preferred */
};
