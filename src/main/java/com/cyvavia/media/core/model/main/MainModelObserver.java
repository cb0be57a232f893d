/*
 * Generic base for main-model callbacks: every method is an empty default, so a subclass overrides
 * only the events it cares about, and MainModelNotifier can call all of them unconditionally.
 */
package com.cyvavia.media.core.model.main;

import com.cyvavia.media.core.model.ModelUpdateType;

public abstract class MainModelObserver<T extends MainModel> {
    /**
     * Receives the exceptions sent through notifyException rather than update events.
     */
    public void handleException(T model, Exception e) {}
    public void updateArchive(T model, ModelUpdateType type, long archiveId) {}
	public void updateGroup(T model, ModelUpdateType type, long groupId) {}
	public void updateGroupArchive(T model, ModelUpdateType type, long groupId, long archiveId) {}
	public void updateGroupMember(T model, ModelUpdateType type, long groupId, long memberId) {}
	public void updateGroupStream(T model, ModelUpdateType type, long groupId, long streamId) {}
    public void updateStream(T model, ModelUpdateType type, long streamId) {}
	public void updateStreamConsumer(T model, ModelUpdateType type, long streamId, long consumerId) {}
    public void updateUser(T model, ModelUpdateType type, long userId) {}
}
