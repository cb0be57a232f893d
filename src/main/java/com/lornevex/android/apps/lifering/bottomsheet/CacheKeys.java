package com.lornevex.android.apps.lifering.bottomsheet;

import java.io.File;
import java.util.List;

/**
 * Builds stable signature strings from files and timeline items.
 */
public final class CacheKeys {

    /** Stamp built from a file's path, size and modification time. */
    public static String fileStamp(final File f) {
        // A null file always yields the same fixed stamp, so every null file gives one shared
        // value.
        return f == null
                ? "missing:0:0"
                : f.getAbsolutePath() + ":" + f.length()
                + ":" + f.lastModified();
    }

    /**
     * A null and an empty list both give "empty"; each item adds eight fields and a ';', and a
     * null item adds "null;".
     */
    public static String listSignature(final List<TimelineItem> items) {
        if (items == null || items.isEmpty()) return "empty";
        StringBuilder b = new StringBuilder();
        for (TimelineItem it : items) {
            if (it == null) {
                b.append("null;");
                continue;
            }
            appendField(b, it.kind());
            appendField(b, it.title());
            appendField(b, it.subtitle());
            appendField(b, it.actor());
            appendField(b, it.text());
            appendField(b, it.timestamp());
            appendField(b, it.filePath());
            appendField(b, it.available());
            b.append(';');
        }
        return b.toString();
    }

    /** Writes the value length-prefixed and terminated by '|'. */
    private static void appendField(final StringBuilder b,
                                    final Object value) {
        // Null becomes "null"; the length prefix keeps field boundaries unambiguous, so "ab"
        // writes "2:ab|".
        final String s = String.valueOf(value);
        b.append(s.length()).append(':').append(s).append('|');
    }

    /** Whether to use the existing local file. */
    public static boolean isFileUsable(final File f, final boolean forceFull) {
        // forceFull rejects even an existing file.
        return f != null && f.exists() && !forceFull;
    }
}
