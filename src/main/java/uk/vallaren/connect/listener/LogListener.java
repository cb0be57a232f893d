package uk.vallaren.connect.listener;

import java.util.List;

import uk.vallaren.connect.LogFileEntry;
import uk.vallaren.connect.type.LogFileError;

/**
 * Log files read from the device.
 */
public interface LogListener {
    void onLogListing(List<String> names);

    void onLogIndex(List<LogFileEntry> entries);

    void onLogError(LogFileError error);

    void onLogSegment(String fileName, Integer offset, byte[] segment);
}
