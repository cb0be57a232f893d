/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.util;

import com.mimerio.jumble.model.IChannel;
import com.mimerio.jumble.model.IMessage;
import com.mimerio.jumble.model.IUser;

/** Connection and model callbacks of JumbleService; every method does nothing by default. */
public abstract class JumbleObserver {
    public void onConnected() { }
    public void onConnecting() { }
    public void onDisconnected(JumbleException e) { }
    public void onLogError(String message) { }
    public void onLogInfo(String message) { }
    public void onLogWarning(String message) { }
    public void onMessageLogged(IMessage message) { }
    public void onPermissionDenied(String reason) { }
    public void onUserConnected(IUser user) { }
    public void onUserJoinedChannel(IUser user, IChannel newChannel, IChannel oldChannel) { }
    public void onUserRemoved(IUser user, String reason) { }
    public void onUserStateUpdated(IUser user) { }
    public void onUserTalkStateUpdated(IUser user) { }
    public void onChannelAdded(IChannel channel) { }
    public void onChannelRemoved(IChannel channel) { }
}
