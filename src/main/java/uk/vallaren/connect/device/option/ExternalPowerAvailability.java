package uk.vallaren.connect.device.option;

/**
 * UnlimitedActivate, at ordinal 2, is a separate value from plain Unlimited at ordinal 0.
 */
public enum ExternalPowerAvailability {

    R7GenericDeviceValueExternalPowerAvailiabilityUnlimited, /* Unlimited External Power Available */
    R7GenericDeviceValueExternalPowerAvailiabilityLimited, /* Limited Power Available */
    R7GenericDeviceValueExternalPowerAvailiabilityUnlimitedActivate /* Activated Unlimited Power Availability */
};
