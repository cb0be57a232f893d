/*
 * Thirteen mailbox check frequency constants in ascending order of the period in their names, with
 * 5min at ordinal 0 through 720min at ordinal 12.
 */
package uk.vallaren.connect.device.option;

/**
 * Mailbox Check Frequency option values for devices.
 */
public enum MailboxCheckFrequency {
    /**
     * Ordinals sit one below CellularFrequency's for the same suffix: 5min is ordinal 0 here but
     * ordinal 1 there, so an ordinal from one enum does not pick the same period in the other.
     */
    R7GenericDeviceValueMailboxCheckFrequency5min,
    R7GenericDeviceValueMailboxCheckFrequency10min,
    R7GenericDeviceValueMailboxCheckFrequency15min,
    R7GenericDeviceValueMailboxCheckFrequency20min,
    R7GenericDeviceValueMailboxCheckFrequency30min,
    R7GenericDeviceValueMailboxCheckFrequency60min,
    R7GenericDeviceValueMailboxCheckFrequency90min,
    R7GenericDeviceValueMailboxCheckFrequency120min,
    R7GenericDeviceValueMailboxCheckFrequency180min,
    R7GenericDeviceValueMailboxCheckFrequency240min,
    R7GenericDeviceValueMailboxCheckFrequency360min,
    R7GenericDeviceValueMailboxCheckFrequency480min,
    R7GenericDeviceValueMailboxCheckFrequency720min
}
