/*
 * Keeps call-history JSON on disk, one set of files per storage key, named by the SHA-256 hex of
 * the key: a .json primary, a .bak backup and a .tmp staging file. save checks the new text with
 * HistoryDocumentCodec, writes it to the staging file with an fsync, copies the current valid
 * primary to the backup, and then renames the staging file over the primary. load checks the
 * primary the same way and, if parsing fails, restores the primary from a valid backup. Every load
 * and save in every instance is serialised on one static lock, so a load never sees a save half
 * done.
 */
package com.lornevex.android.apps.lifering.voicecall.history;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileHistoryStore implements HistoryStorage {
    private static final Object LOCK = new Object();
    private final File directory;

    public FileHistoryStore(final File dir) {
        if (dir == null) throw new IllegalArgumentException("history directory");
        this.directory = dir;
    }

    @Override public String load(final String storageKey) throws IOException {
        synchronized (LOCK) {
            ensureDirectory();
            final File primary = primaryFile(storageKey);
            // A missing primary returns null even when a backup exists; the backup is consulted
            // only when the primary exists but fails to parse.
            if (!primary.isFile()) return null;
            try {
                final String json = readFile(primary);
                HistoryDocumentCodec.parse(json);
                return json;
            } catch (RuntimeException primaryFailure) {
                // Fall back to the backup and restore the primary from it.
                final File backup = backupFile(storageKey);
                if (!backup.isFile()) {
                    // I/O errors from readFile are not caught here and propagate directly. Only
                    // parse failures (RuntimeException) lead to the backup path.
                    throw new IOException("corrupt call-history primary", primaryFailure);
                }
                try {
                    final String backupJson = readFile(backup);
                    HistoryDocumentCodec.parse(backupJson);
                    // The validated backup is written back as the primary, so the next load parses
                    // the primary without falling back again.
                    saveAtomically(storageKey, backupJson);
                    return backupJson;
                } catch (RuntimeException backupFailure) {
                    throw new IOException("corrupt call-history primary and backup", backupFailure);
                }
            }
        }
    }

    @Override public void save(final String storageKey, final String json) throws IOException {
        synchronized (LOCK) {
            ensureDirectory();
            final CallHistoryDocument incoming;
            try {
                incoming = HistoryDocumentCodec.parse(json);
            } catch (RuntimeException invalid) {
                throw new IOException("invalid call-history replacement", invalid);
            }
            // Invalid or unsupported text is rejected before any file is written, so the existing
            // primary and backup stay untouched.
            if (incoming.unsupported)
                throw new IOException("unsupported call-history replacement");
            final File target = primaryFile(storageKey);
            final File temporary = tempFile(storageKey);
            writeFile(temporary, json);
            if (target.isFile()) {
                try {
                    final String current = readFile(target);
                    final CallHistoryDocument currentDocument =
                            HistoryDocumentCodec.parse(current);
                    if (!currentDocument.unsupported) {
                        // The backup is staged as ".bak.tmp", a different name from the ".tmp"
                        // file that already holds the new json, so this write does not overwrite
                        // it.
                        final File snapshot = new File(backupFile(storageKey).getPath() + ".tmp");
                        writeFile(snapshot, current);
                        replaceFile(snapshot, backupFile(storageKey));
                    }
                } catch (RuntimeException ignored) {
                    // A corrupt current document is not backed up.
                }
            }
            replaceFile(temporary, target);
        }
    }

    public File primaryFile(final String storageKey) {
        return new File(directory, sha256Hex(storageKey) + ".json");
    }

    public File backupFile(final String storageKey) {
        return new File(directory, sha256Hex(storageKey) + ".bak");
    }

    public File tempFile(final String storageKey) {
        return new File(directory, sha256Hex(storageKey) + ".tmp");
    }

    private void ensureDirectory() throws IOException {
        if (directory.isDirectory()) return;
        // mkdirs can return false when the directory appeared in the meantime, so isDirectory is
        // checked again before failing.
        if (!directory.mkdirs() && !directory.isDirectory())
            throw new IOException("could not create call-history directory");
    }

    private void saveAtomically(final String storageKey, final String json)
            throws IOException {
        final File temporary = tempFile(storageKey);
        writeFile(temporary, json);
        replaceFile(temporary, primaryFile(storageKey));
    }

    private static void writeFile(final File file, final String value)
            throws IOException {
        final FileOutputStream output =
                new FileOutputStream(file, false);
        try {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            output.flush();
            output.getFD().sync();
        } finally {
            output.close();
        }
    }

    private static String readFile(final File file) throws IOException {
        final FileInputStream input = new FileInputStream(file);
        try {
            final ByteArrayOutputStream output =
                    new ByteArrayOutputStream((int) Math.min(file.length(), 64 * 1024));
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0)
                output.write(buffer, 0, read);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    private static void replaceFile(final File source, final File target)
            throws IOException {
        // renameTo can fail when the target exists. In that case the target is deleted and the
        // rename is tried once more, and either failure raises IOException.
        if (source.renameTo(target)) return;
        if (target.exists() && !target.delete())
            throw new IOException("could not retire history target");
        if (!source.renameTo(target))
            throw new IOException("could not atomically replace history target");
    }

    private static String sha256Hex(final String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] bytes = digest.digest(
                    CallRecord.nullToEmpty(value).getBytes(StandardCharsets.UTF_8));
            final StringBuilder output = new StringBuilder(64);
            for (final byte b : bytes) {
                // Masking with 0xff keeps a negative byte such as -1 as "ff" rather than
                // sign-extended. 32 digest bytes give 64 hex characters.
                output.append(String.format("%02x", b & 0xff));
            }
            return output.toString();
        } catch (final NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 unavailable", unavailable);
        }
    }
}
