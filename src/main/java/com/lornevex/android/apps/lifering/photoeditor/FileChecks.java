/*
 * Static checks that accept a path or File only when the caller's exists flag is true and the file
 * is a readable, regular, non-empty file.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import java.io.File;

public final class FileChecks {

    public static boolean isReadablePath(boolean exists, String path) {
        return exists && path != null && !path.trim().isEmpty() && isReadableFile(exists, new File(path));
    }

    public static boolean isReadableFile(boolean exists, File file) {
        return exists && file != null && file.exists() && file.isFile()
                && file.canRead() && file.length() > 0;
    }
}
