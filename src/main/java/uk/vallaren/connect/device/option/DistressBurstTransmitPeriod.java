/*
 * Seven distress burst transmit periods ascending from 1 to 60 minutes. The gaps between them
 * widen, so no single formula turns an ordinal into minutes.
 */
package uk.vallaren.connect.device.option;

public enum DistressBurstTransmitPeriod {

    R7GenericDeviceValueDistressBurstTransmitPeriod1min, /* 1 mins */
    R7GenericDeviceValueDistressBurstTransmitPeriod2min, /* 2 mins */
    R7GenericDeviceValueDistressBurstTransmitPeriod5min, /* 5 mins */
    R7GenericDeviceValueDistressBurstTransmitPeriod10min, /* 10 mins */
    R7GenericDeviceValueDistressBurstTransmitPeriod15min, /* 15 mins */
    R7GenericDeviceValueDistressBurstTransmitPeriod30min, /* 30 mins */
    R7GenericDeviceValueDistressBurstTransmitPeriod60min /* 60 mins */
};
