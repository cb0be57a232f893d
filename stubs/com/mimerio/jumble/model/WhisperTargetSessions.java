/*
 * Stand-in for the Jumble Mumble client library (com.mimerio.jumble, a renamed fork that is not
 * published). Only the members the app calls, written from its callers. See JumbleService.
 */
package com.mimerio.jumble.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WhisperTargetSessions implements WhisperTarget {

    private final List<Integer> sessions;
    private final String name;

    public WhisperTargetSessions(List<Integer> sessions, String name) {
        this.sessions = Collections.unmodifiableList(new ArrayList<>(sessions));
        this.name = name;
    }

    @Override
    public List<Integer> getSessions() { return sessions; }

    @Override
    public int getChannelId() { return -1; }

    @Override
    public String getName() { return name; }
}
