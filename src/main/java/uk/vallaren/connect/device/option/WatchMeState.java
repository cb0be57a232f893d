package uk.vallaren.connect.device.option;

/**
 * Each request-sent state sits between a settled Off and On, so the four values run as a cycle.
 */
public enum WatchMeState {

    R7GenericDeviceValueWatchMeStateOff, /* The service is off */
    R7GenericDeviceValueWatchMeStateOnRequestSent, /* The service is being started */
    R7GenericDeviceValueWatchMeStateOn, /* The service is on */
    R7GenericDeviceValueWatchMeStateOffRequestSent /* The service is being stopped */
};
