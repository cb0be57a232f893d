/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

public interface IMessage {
    int getActor();
    String getActorName();
    String getMessage();
    long getReceivedTime();
}
