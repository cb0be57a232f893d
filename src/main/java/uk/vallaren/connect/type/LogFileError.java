package uk.vallaren.connect.type;

/**
 * Types of errors that can happen when interacting with device log files.
 */
public enum LogFileError {
    /**
     * Unknown is the last of three constants, at ordinal 2.
     */
    R7LogFileErrorFileNotFound,
    R7LogFileErrorSegmentNotFound,
    R7LogFileErrorUnknown
}
