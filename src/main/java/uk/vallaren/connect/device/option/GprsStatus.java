package uk.vallaren.connect.device.option;

/**
 * Eight radio modes, not ordered by generation: GSM EDGE at ordinal 3 follows UMTS at ordinal 2.
 */
public enum GprsStatus {

    R7GenericDeviceValueGprsStatusGsm, /* GSM */
    R7GenericDeviceValueGprsStatusGsmCompact, /* GSM Compact */
    R7GenericDeviceValueGprsStatusUmts, /* UMTS */
    R7GenericDeviceValueGprsStatusGsmEdge, /* GSM EDGE */
    R7GenericDeviceValueGprsStatusUmtsHsdpa, /* UMTS HSDPA */
    R7GenericDeviceValueGprsStatusUmtsHsupa, /* UMTS HSUPA */
    R7GenericDeviceValueGprsStatusUmtsHsdpaHsupa, /* UMTS HSDPA HSUPA */
    R7GenericDeviceValueGprsStatusLte /* LTE */
};
