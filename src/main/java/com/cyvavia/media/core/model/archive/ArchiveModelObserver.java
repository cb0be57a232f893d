/*
 * Empty default callbacks for archive model events, so a subclass overrides only the exception,
 * archive or sample updates it needs.
 */
package com.cyvavia.media.core.model.archive;

import com.cyvavia.media.core.model.ModelUpdateType;

public class ArchiveModelObserver {
    public void handleException(ArchiveModel model, Exception e) {}
    public void updateArchive(ArchiveModel model, ModelUpdateType type, long archiveId) {}
    public void updateSample(ArchiveModel model, ModelUpdateType type, long trackSampleId) {}
}
