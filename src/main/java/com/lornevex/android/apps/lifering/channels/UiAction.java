/*
 * Parses a comma-separated UI message into a push-to-talk action and its decoded argument,
 * returning null for any message it does not accept.
 */
package com.lornevex.android.apps.lifering.channels;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Parses UI commands of the form:
 * uiAction,ptt,<action>,<percent-encoded argument>
 */
public final class UiAction {
    private final String action;
    private final String argument;

    private UiAction(String action, String argument) {
        this.action = action;
        this.argument = argument;
    }

    public static UiAction parse(String message) {
        if (message == null) return null;
        // The limit of 4 keeps commas inside the argument: "uiAction,ptt,directDown,a,b" gives
        // argument "a,b".
        String[] parts = message.split(",", 4);
        if (parts.length < 3 || !"uiAction".equals(parts[0]) || !"ptt".equals(parts[1])) return null;
        String action = parts[2];
        if (!"directDown".equals(action) && !"directUp".equals(action)
                && !"checkAvailability".equals(action)) return null;
        String encoded = parts.length == 4 ? parts[3] : "";
        try {
            // URLDecoder also turns '+' into a space, so "Team+A" and "Team%20A" both give "Team
            // A". Malformed escapes throw IllegalArgumentException, which returns null.
            String argument = URLDecoder.decode(encoded, "UTF-8").trim();
            // directUp may have an empty argument; the other two actions require one.
            if (("directDown".equals(action) || "checkAvailability".equals(action)) && argument.length() == 0) {
                return null;
            }
            return new UiAction(action, argument);
        } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
            return null;
        }
    }

    public String getAction() { return action; }
    public String getArgument() { return argument; }
}
