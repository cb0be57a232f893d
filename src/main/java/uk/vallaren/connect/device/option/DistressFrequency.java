/*
 * Distress reporting rates: a continuous option, fixed intervals from 15 seconds to 1440 minutes,
 * and a burst option.
 */
package uk.vallaren.connect.device.option;

public enum DistressFrequency {

    /**
     * From Continuous through 720 min the intervals ascend, but the entries after Burst come out
     * of order, so neither ordinal nor declaration order ranks the intervals.
     */
    R7GenericDeviceValueDistressFrequencyContinuous, /* Continuous */
    R7GenericDeviceValueDistressFrequency5min, /* 5 mins */
    R7GenericDeviceValueDistressFrequency10min, /* 10 mins */
    R7GenericDeviceValueDistressFrequency15min, /* 15 mins */
    R7GenericDeviceValueDistressFrequency20min, /* 20 mins */
    R7GenericDeviceValueDistressFrequency30min, /* 30 mins */
    R7GenericDeviceValueDistressFrequency60min, /* 60 mins */
    R7GenericDeviceValueDistressFrequency90min, /* 90 mins */
    R7GenericDeviceValueDistressFrequency120min, /* 120 mins */
    R7GenericDeviceValueDistressFrequency180min, /* 180 mins */
    R7GenericDeviceValueDistressFrequency240min, /* 240 mins */
    R7GenericDeviceValueDistressFrequency360min, /* 360 mins */
    R7GenericDeviceValueDistressFrequency480min, /* 480 mins */
    R7GenericDeviceValueDistressFrequency720min, /* 720 mins */
    /**
     * Burst at ordinal 14 splits the list, and everything after it is out of interval order. For
     * example, 1440 min at ordinal 19 comes before 6 min at ordinal 20, and the shortest interval,
     * 15 sec, is ordinal 23.
     */
    R7GenericDeviceValueDistressFrequencyBurst, /* Burst */
    R7GenericDeviceValueDistressFrequency1min, /* 1 mins */
    R7GenericDeviceValueDistressFrequency2min, /* 2 mins */
    R7GenericDeviceValueDistressFrequency3min, /* 3 mins */
    R7GenericDeviceValueDistressFrequency4min, /* 4 mins */
    R7GenericDeviceValueDistressFrequency1440min, /* 1440 mins */
    R7GenericDeviceValueDistressFrequency6min, /* 6 mins */
    R7GenericDeviceValueDistressFrequency8min, /* 8 mins */
    R7GenericDeviceValueDistressFrequency12min, /* 12 mins */
    R7GenericDeviceValueDistressFrequency15sec, /* 15 secs */
    /**
     * 30 sec is the last constant at ordinal 24, giving 25 constants in all.
     */
    R7GenericDeviceValueDistressFrequency30sec /* 30 secs */
};
