/*
 * Recognises exactly one UI action: the four-field message uiAction,amp,action whose URL-decoded
 * payload equals "trackamp stream". parse returns null for any other input, including a malformed
 * escape.
 */
package com.lornevex.android.apps.lifering.openLayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class TrackAmpAction {
    private final String action;

    private TrackAmpAction(String action) {
        this.action = action;
    }

    public static TrackAmpAction parse(String rawAction) {
        if (rawAction == null) return null;
        // Limit 4 leaves any further commas inside the payload, which then fails the exact match.
        String[] parts = rawAction.split(",", 4);
        if (parts.length != 4
                || !"uiAction".equals(parts[0])
                || !"amp".equals(parts[1])
                || !"action".equals(parts[2])) {
            return null;
        }
        final String decoded;
        try {
            decoded = URLDecoder.decode(parts[3], "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException error) {
            return null;
        }
        if (!"trackamp stream".equals(decoded)) return null;
        return new TrackAmpAction(decoded);
    }

    public boolean isTrackAmpStream() {
        return "trackamp stream".equals(action);
    }
}
