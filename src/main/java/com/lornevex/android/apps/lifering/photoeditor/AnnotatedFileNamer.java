package com.lornevex.android.apps.lifering.photoeditor;

import java.io.File;

/**
 * Hosts pure annotation file naming.
 */
public final class AnnotatedFileNamer {
    /**
     * Returns a sibling annotated JPEG file without overwriting existing output.
     *
     * @param source Existing source file with a parent directory.
     * @return First available sibling annotated output file.
     */
    public static File annotatedFileFor(File source) {
        if (source == null || source.getParentFile() == null) {
            throw new IllegalArgumentException("Source must have a parent directory");
        }
        String name = source.getName();
        // Only the last extension is removed: "a.b.png" becomes "a.b_annotated.jpg". A name with
        // no dot keeps its whole name, and ".png" leaves an empty base, which throws.
        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        if (base.trim().isEmpty()) {
            throw new IllegalArgumentException("Source must have a nonblank base name");
        }
        File parent = source.getParentFile();
        // The output is always .jpg, whatever the source extension.
        File candidate = new File(parent, base + "_annotated.jpg");
        // The first collision gets _2. If photo_annotated.jpg exists, the result is
        // photo_annotated_2.jpg.
        int suffix = 2;
        while (candidate.exists()) {
            candidate = new File(parent, base + "_annotated_" + suffix + ".jpg");
            suffix++;
        }
        return candidate;
    }

}
