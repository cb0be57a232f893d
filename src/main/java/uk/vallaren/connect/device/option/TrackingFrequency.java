/*
 * Tracking report rates: a continuous option, fixed intervals from 15 seconds to 1440 minutes, and
 * a burst option.
 */
package uk.vallaren.connect.device.option;

public enum TrackingFrequency {

    /**
     * From Continuous through 720 min the intervals ascend, but the entries after Burst come out
     * of order, so neither ordinal nor declaration order ranks the intervals.
     */
    R7GenericDeviceValueTrackingFrequencyContinuous, /* Continuous */
    R7GenericDeviceValueTrackingFrequency5min, /* 5 mins */
    R7GenericDeviceValueTrackingFrequency10min, /* 10 mins */
    R7GenericDeviceValueTrackingFrequency15min, /* 15 mins */
    R7GenericDeviceValueTrackingFrequency20min, /* 20 mins */
    R7GenericDeviceValueTrackingFrequency30min, /* 30 mins */
    R7GenericDeviceValueTrackingFrequency60min, /* 60 mins */
    R7GenericDeviceValueTrackingFrequency90min, /* 90 mins */
    R7GenericDeviceValueTrackingFrequency120min, /* 120 mins */
    R7GenericDeviceValueTrackingFrequency180min, /* 180 mins */
    R7GenericDeviceValueTrackingFrequency240min, /* 240 mins */
    R7GenericDeviceValueTrackingFrequency360min, /* 360 mins */
    R7GenericDeviceValueTrackingFrequency480min, /* 480 mins */
    R7GenericDeviceValueTrackingFrequency720min, /* 720 mins */
    /**
     * Burst at ordinal 14 splits the list, and everything after it is out of interval order. For
     * example, 1440 min at ordinal 19 precedes 6 min at ordinal 20, and the shortest interval, 15
     * sec, is ordinal 23.
     */
    R7GenericDeviceValueTrackingFrequencyBurst, /* Burst */
    R7GenericDeviceValueTrackingFrequency1min, /* 1 mins */
    R7GenericDeviceValueTrackingFrequency2min, /* 2 mins */
    R7GenericDeviceValueTrackingFrequency3min, /* 3 mins */
    R7GenericDeviceValueTrackingFrequency4min, /* 4 mins */
    R7GenericDeviceValueTrackingFrequency1440min, /* 1440 mins */
    R7GenericDeviceValueTrackingFrequency6min, /* 6 mins */
    R7GenericDeviceValueTrackingFrequency8min, /* 8 mins */
    R7GenericDeviceValueTrackingFrequency12min, /* 12 mins */
    R7GenericDeviceValueTrackingFrequency15sec, /* 15 sec */
    /**
     * 30 sec is the last constant at ordinal 24, giving 25 constants in all.
     */
    R7GenericDeviceValueTrackingFrequency30sec /* 30 sec */
};
