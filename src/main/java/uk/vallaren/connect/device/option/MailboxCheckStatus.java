package uk.vallaren.connect.device.option;

/**
 * Mailbox Check Status option values for devices.
 */
public enum MailboxCheckStatus {
    /**
     * Off is ordinal 0 and On is ordinal 1.
     */
    R7GenericDeviceValueMailboxCheckStatusOff,
    R7GenericDeviceValueMailboxCheckStatusOn
}
