/*
 * Turns a channel list into selectable options. A leading option with an empty value and
 * emptyLabel comes first, then one option for each visible, non-blank channel name except the
 * hidden one. Selection is matched ignoring case.
 */
package com.lornevex.android.apps.lifering.channels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds the list of selectable channel options. */
public final class ChannelOptions {

    public static List<ChannelOption> buildOptions(
            List<ChannelInfo> channels, String selectedValue, String hiddenName, String emptyLabel) {
        String selected = trimOrEmpty(selectedValue);
        String hidden = trimOrEmpty(hiddenName);
        List<ChannelOption> options = new ArrayList<>();
        // The empty option is selected only when selectedValue is blank or null.
        options.add(new ChannelOption("", emptyLabel, selected.isEmpty()));
        if (channels != null) {
            for (ChannelInfo channel : channels) {
                // Null and invisible channels are skipped.
                if (channel == null || !channel.visible) {
                    continue;
                }
                String name = trimOrEmpty(channel.name);
                // The hidden name is excluded ignoring case; a blank hiddenName excludes nothing.
                if (name.isEmpty()
                        || (!hidden.isEmpty() && name.equalsIgnoreCase(hidden))) {
                    continue;
                }
                // The trimmed name serves as both value and label. Duplicates are kept, so names
                // that differ only in case can both be selected.
                options.add(new ChannelOption(name, name, name.equalsIgnoreCase(selected)));
            }
        }
        // Callers receive an unmodifiable list.
        return Collections.unmodifiableList(options);
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static final class ChannelInfo {
        private final String name;
        private final boolean visible;

        public ChannelInfo(String name, boolean visible) {
            this.name = name;
            this.visible = visible;
        }
    }

    public static final class ChannelOption {
        private final String value;
        private final String label;
        private final boolean selected;

        private ChannelOption(String value, String label, boolean selected) {
            this.value = value;
            this.label = label;
            this.selected = selected;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
