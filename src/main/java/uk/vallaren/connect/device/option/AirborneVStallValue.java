/*
 * Lists the settings for one airborne stall option as an enum of 63 constants whose names carry
 * even numbers from 0 to 124. There are no fields or methods, so a caller gets only the constant,
 * its name and its declaration position.
 */
package uk.vallaren.connect.device.option;

public enum AirborneVStallValue {

    /**
     * Each constant's ordinal is its name's number divided by two, so Stall0 is ordinal 0 and
     * Stall40 is ordinal 20. Inserting, removing or reordering a constant would shift every later
     * ordinal and values() index.
     */
    R7GenericDeviceValueAirborneVStall0,
    R7GenericDeviceValueAirborneVStall2,
    R7GenericDeviceValueAirborneVStall4,
    R7GenericDeviceValueAirborneVStall6,
    R7GenericDeviceValueAirborneVStall8,
    R7GenericDeviceValueAirborneVStall10,
    R7GenericDeviceValueAirborneVStall12,
    R7GenericDeviceValueAirborneVStall14,
    R7GenericDeviceValueAirborneVStall16,
    R7GenericDeviceValueAirborneVStall18,
    R7GenericDeviceValueAirborneVStall20,
    R7GenericDeviceValueAirborneVStall22,
    R7GenericDeviceValueAirborneVStall24,
    R7GenericDeviceValueAirborneVStall26,
    R7GenericDeviceValueAirborneVStall28,
    R7GenericDeviceValueAirborneVStall30,
    R7GenericDeviceValueAirborneVStall32,
    R7GenericDeviceValueAirborneVStall34,
    R7GenericDeviceValueAirborneVStall36,
    R7GenericDeviceValueAirborneVStall38,
    R7GenericDeviceValueAirborneVStall40,
    R7GenericDeviceValueAirborneVStall42,
    R7GenericDeviceValueAirborneVStall44,
    R7GenericDeviceValueAirborneVStall46,
    R7GenericDeviceValueAirborneVStall48,
    R7GenericDeviceValueAirborneVStall50,
    R7GenericDeviceValueAirborneVStall52,
    R7GenericDeviceValueAirborneVStall54,
    R7GenericDeviceValueAirborneVStall56,
    R7GenericDeviceValueAirborneVStall58,
    R7GenericDeviceValueAirborneVStall60,
    R7GenericDeviceValueAirborneVStall62,
    R7GenericDeviceValueAirborneVStall64,
    R7GenericDeviceValueAirborneVStall66,
    R7GenericDeviceValueAirborneVStall68,
    R7GenericDeviceValueAirborneVStall70,
    R7GenericDeviceValueAirborneVStall72,
    R7GenericDeviceValueAirborneVStall74,
    R7GenericDeviceValueAirborneVStall76,
    R7GenericDeviceValueAirborneVStall78,
    R7GenericDeviceValueAirborneVStall80,
    R7GenericDeviceValueAirborneVStall82,
    R7GenericDeviceValueAirborneVStall84,
    R7GenericDeviceValueAirborneVStall86,
    R7GenericDeviceValueAirborneVStall88,
    R7GenericDeviceValueAirborneVStall90,
    R7GenericDeviceValueAirborneVStall92,
    R7GenericDeviceValueAirborneVStall94,
    R7GenericDeviceValueAirborneVStall96,
    R7GenericDeviceValueAirborneVStall98,
    R7GenericDeviceValueAirborneVStall100,
    R7GenericDeviceValueAirborneVStall102,
    R7GenericDeviceValueAirborneVStall104,
    R7GenericDeviceValueAirborneVStall106,
    R7GenericDeviceValueAirborneVStall108,
    R7GenericDeviceValueAirborneVStall110,
    R7GenericDeviceValueAirborneVStall112,
    R7GenericDeviceValueAirborneVStall114,
    R7GenericDeviceValueAirborneVStall116,
    R7GenericDeviceValueAirborneVStall118,
    R7GenericDeviceValueAirborneVStall120,
    R7GenericDeviceValueAirborneVStall122,
    /**
     * Stall124 is the last constant at ordinal 62, so values() has length 63 and values()[63]
     * throws ArrayIndexOutOfBoundsException.
     */
    R7GenericDeviceValueAirborneVStall124
};
