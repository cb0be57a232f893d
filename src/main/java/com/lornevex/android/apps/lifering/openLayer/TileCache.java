/*
 * Serves and stores map tiles in a directory tree in response to comma-separated action strings.
 * handleRequest validates the request id and dispatches. A read streams the cached file to the
 * Listener as hitBegin, base64 hitChunk events and hitEnd, or reports miss or error. A write is a
 * writeBegin declaring the size, writeChunk calls buffering decoded bytes in memory, and a
 * writeEnd that checks length and format before writing the file. tileFile maps identities to
 * paths and also serves resolveUrlFile for agis-tile URLs. The pending-write map is the only
 * mutable state, and it is touched only inside synchronized handleRequest.
 */
package com.lornevex.android.apps.lifering.openLayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * File-backed GeoData tile cache driven by
 * {@code uiAction,geodataCache,...} messages.
 */
public final class TileCache {
    /**
     * Upper limit of 8 MiB for one tile, used both for files on disk and for declared write sizes.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int MAX_CHUNK = 24 * 1024;
    /**
     * Caps open write buffers; only a writeBegin for a new id is refused at the cap.
     */
    private static final int MAX_PENDING_WRITES = 64;

    // PNG file signature.
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };

    public interface Codec {
        byte[] decode(String base64);
        String encode(byte[] bytes);
    }

    /**
     * Receives every outcome; expectedBytes is the tile size on hitBegin and -1 for every other
     * event.
     */
    public interface Listener {
        void onEvent(String requestId, String event, String base64,
                long expectedBytes);
    }

    private final File cacheDir;
    private final Codec codec;
    private final Listener listener;
    /**
     * Maps each request id to its in-progress write. An entry leaves on writeEnd, on an oversize
     * or null-decoded chunk, or when a step throws.
     */
    private final Map<String, PendingWrite> pendingWrites =
            new LinkedHashMap<String, PendingWrite>();

    public TileCache(File cacheDir, Codec codec, Listener listener) {
        if (cacheDir == null || codec == null || listener == null) {
            throw new IllegalArgumentException(
                    "GeoData tile cache dependencies are required");
        }
        this.cacheDir = cacheDir;
        this.codec = codec;
        this.listener = listener;
    }

    /**
     * @return true when the action is a GeoData tile-cache action and was
     * therefore consumed by this bridge.
     */
    public synchronized boolean handleRequest(String action) {
        // Non-cache actions return false so other handlers can take them; every prefixed action
        // returns true, even when it is malformed or fails.
        if (action == null
                || !action.startsWith("uiAction,geodataCache,")) {
            return false;
        }
        // Limit -1 keeps empty trailing fields, so field counts match the message exactly. A read
        // is uiAction, geodataCache, read, id, source, layer, [variant], zoom, column, row,
        // format.
        String[] parts = action.split(",", -1);
        // With too few fields to hold an id, the action is consumed silently.
        if (parts.length < 4) return true;

        String message = parts[2];
        String requestId;
        try {
            // A malformed escape in the id is reported under the raw, undecoded id.
            requestId = urlDecode(parts[3]);
        } catch (IllegalArgumentException error) {
            notifyListener(parts[3], "error", null, -1L);
            return true;
        }
        // The id must be 1 to 128 letters, digits, dots, underscores or hyphens.
        if (!isSafeName(requestId, 128)) {
            notifyListener(requestId, "error", null, -1L);
            return true;
        }
        try {
            if ("read".equals(message)) {
                readTile(requestId, parts);
            } else if ("writeBegin".equals(message)) {
                beginWrite(requestId, parts);
            } else if ("writeChunk".equals(message)) {
                writeChunk(requestId, parts);
            } else if ("writeEnd".equals(message)) {
                endWrite(requestId);
            }
        } catch (RuntimeException ignored) {
            // Any failure, from validation or I/O, drops a pending write under this id and reports
            // an error; unknown message names send nothing.
            pendingWrites.remove(requestId);
            notifyListener(requestId, "error", null, -1L);
        }
        return true;
    }

    private void readTile(String requestId, String[] parts) {
        TileId tile = parseTileId(parts, false);

        File file = tileFile(cacheDir, tile);
        if (!file.isFile()) {
            notifyListener(requestId, "miss", null, -1L);
            return;
        }
        long length = file.length();
        // Empty or oversize files are errors; the bound also keeps the length within int range for
        // the cast below.
        if (length <= 0L || length > MAX_BYTES) {
            notifyListener(requestId, "error", null, -1L);
            return;
        }
        byte[] data = readFully(file, (int) length);
        // A .png file without the PNG signature is reported as an error instead of being served.
        if (!isValidTile(tile.format, data)) {
            notifyListener(requestId, "error", null, -1L);
            return;
        }
        notifyListener(requestId, "hitBegin", null, data.length);
        // A 50000-byte tile gives raw chunks of 24576, 24576 and 848 bytes, so three hitChunk
        // events.
        for (int offset = 0; offset < data.length; offset += MAX_CHUNK) {
            int end = Math.min(offset + MAX_CHUNK, data.length);
            byte[] chunk = new byte[end - offset];
            System.arraycopy(data, offset, chunk, 0, chunk.length);
            notifyListener(requestId, "hitChunk",
                    codec.encode(chunk), -1L);
        }
        notifyListener(requestId, "hitEnd", null, -1L);
    }

    private void beginWrite(String requestId, String[] parts) {
        TileId tile = parseTileId(parts, true);
        // The declared length is the last field and may not exceed MAX_BYTES.
        long expected = parseBoundedLong(parts[parts.length - 1], MAX_BYTES);
        if (expected <= 0L) {
            throw new IllegalArgumentException("invalid tile length");
        }
        // Only new ids count toward the cap; a repeated writeBegin replaces the earlier buffer
        // even when the map is full.
        if (!pendingWrites.containsKey(requestId)
                && pendingWrites.size() >= MAX_PENDING_WRITES) {
            throw new IllegalStateException("too many pending tile writes");
        }
        pendingWrites.put(requestId, new PendingWrite(
                tileFile(cacheDir, tile), tile.format, (int) expected));
    }

    private void writeChunk(
            String requestId, String[] parts) {
        if (parts.length != 5) {
            throw new IllegalArgumentException("invalid write chunk");
        }
        PendingWrite pending = pendingWrites.get(requestId);
        // Chunks for unknown or already dropped ids are ignored silently.
        if (pending == null) return;
        // URL decoding runs first, so a plus sign in the base64 must arrive as %2B, because
        // URLDecoder turns a bare plus into a space.
        byte[] decoded = codec.decode(urlDecode(parts[4]));
        // A chunk that would exceed the declared size drops the whole write without an event; the
        // later writeEnd then finds nothing.
        if (decoded == null || pending.buffer.size() + decoded.length
                > pending.expectedLength) {
            pendingWrites.remove(requestId);
            return;
        }
        pending.buffer.write(decoded, 0, decoded.length);
    }

    /**
     * The entry is removed first, so a writeEnd is final whether or not the data is stored.
     */
    private void endWrite(String requestId) {
        PendingWrite pending = pendingWrites.remove(requestId);
        if (pending == null) return;
        byte[] data = pending.buffer.toByteArray();
        // Neither this rejection nor a completed write sends any event.
        if (data.length != pending.expectedLength
                || !isValidTile(pending.format, data)) {
            return;
        }
        writeAtomically(pending.target, data);
    }

    private static TileId parseTileId(
            String[] components, boolean write) {
        // Write messages carry one extra trailing field, the declared length, so the base count is
        // 11 instead of 10; one more field than the base means a variant is present.
        final int base = write ? 11 : 10;
        if (components.length != base
                && components.length != base + 1) {
            throw new IllegalArgumentException("invalid tile identity");
        }
        boolean hasVariant = components.length == base + 1;
        String source = urlDecode(components[4]);
        String layer = urlDecode(components[5]);
        String variant = hasVariant ? urlDecode(components[6]) : null;
        int index = hasVariant ? 7 : 6;
        if (!isSafeName(source, 96) || !isSafeName(layer, 64)
                || (variant != null && !isSafeName(variant, 96))) {
            throw new IllegalArgumentException("invalid tile identity");
        }
        // A zoom of at most 30 keeps 1L << z inside long range. Column and row must then lie in 0
        // to 2^zoom - 1, so zoom 3 allows 0 to 7.
        long zoom = parseBoundedLong(components[index], 30L);
        long column = parseBoundedLong(components[index + 1],
                Long.MAX_VALUE);
        long row = parseBoundedLong(components[index + 2],
                Long.MAX_VALUE);
        int z = (int) zoom;
        long max = (1L << z) - 1L;
        if (column > max || row > max) {
            throw new IllegalArgumentException("invalid tile coordinate");
        }
        // The format is lower-cased, so PNG and png map to the same file.
        String format = urlDecode(components[index + 3]).toLowerCase();
        if (!"png".equals(format) && !"pbf".equals(format)) {
            throw new IllegalArgumentException("invalid tile extension");
        }
        return new TileId(source, layer, variant, z, column, row, format);
    }

    private static File tileFile(File root, TileId tile) {
        // This raster source uses a MAPNIK tree: zoom 5, column 10, row 12 becomes
        // MAPNIK/5/10/12.png.
        if (tile.variant == null
                && "agis-internet-map".equals(tile.source)
                && "raster".equals(tile.layer)
                && "png".equals(tile.format)) {
            return new File(root, "MAPNIK/" + tile.zoom + "/"
                    + tile.column + "/" + tile.row + ".png");
        }
        // Both vector sources share one agis tree, so the same coordinates from either source
        // resolve to the same file.
        if (tile.variant == null
                && ("agis-mbtiles-vector".equals(tile.source)
                || "agis-commercial-vector".equals(tile.source))
                && "vector".equals(tile.layer)
                && "pbf".equals(tile.format)) {
            return new File(root, "agis/" + tile.zoom + "/"
                    + tile.column + "/" + tile.row + ".pbf");
        }
        // Some raster sources share the agis tree, told apart by a prefix on the row, e.g.
        // agis/5/10/CM12.png.
        String legacyPrefix = legacyPrefix(tile);
        if (legacyPrefix != null) {
            return new File(root, "agis/" + tile.zoom + "/"
                    + tile.column + "/" + legacyPrefix
                    + tile.row + ".png");
        }

        // Every other identity gets its own path:
        // agis-geodata/source/layer/[variant/]zoom/column/row.format.
        StringBuilder relative = new StringBuilder(160);
        relative.append("agis-geodata/").append(tile.source)
                .append('/').append(tile.layer).append('/');
        if (tile.variant != null) {
            relative.append(tile.variant).append('/');
        }
        relative.append(tile.zoom).append('/')
                .append(tile.column).append('/')
                .append(tile.row).append('.').append(tile.format);
        return new File(root, relative.toString());
    }

    /** Resolve one safe opaque mobile tile URL back to its on-disk file. */
    static File resolveUrlFile(File root, String safeTileUrl) {
        final String prefix = "agis-tile://tiles/";
        if (safeTileUrl == null || !safeTileUrl.startsWith(prefix)) {
            throw new IllegalArgumentException("Invalid tile cache");
        }
        String[] parts = safeTileUrl
                .substring(prefix.length()).split("/", -1);
        // Five parts mean source/layer/zoom/column/row.ext, and six add a variant after the layer.
        boolean hasVariant = parts.length == 6;
        if (parts.length != 5 && parts.length != 6) {
            throw new IllegalArgumentException("Invalid tile cache");
        }
        String source = urlDecode(parts[0]);
        String layer = urlDecode(parts[1]);
        String variant = hasVariant ? urlDecode(parts[2]) : null;
        int index = hasVariant ? 3 : 2;
        if (!isSafeName(source, 96) || !isSafeName(layer, 64)
                || (variant != null && !isSafeName(variant, 96))) {
            throw new IllegalArgumentException("Invalid tile identity");
        }
        // Zoom is capped at 22 here, below the 30 allowed in cache messages. Column and row are
        // bounded by 2^zoom - 1 while they are parsed.
        long zoom = parseBoundedLong(parts[index], 22L);
        long column = parseBoundedLong(parts[index + 1],
                (1L << zoom) - 1L);
        // The last part must be exactly row.ext, and unlike in cache messages the extension is
        // case-sensitive.
        String[] name = parts[index + 2].split("\\.", -1);
        if (name.length != 2 || !("png".equals(name[1])
                || "pbf".equals(name[1]))) {
            throw new IllegalArgumentException("Invalid tile format");
        }
        long row = parseBoundedLong(name[0], (1L << zoom) - 1L);
        return tileFile(root, new TileId(
                source, layer, variant, (int) zoom, column, row, name[1]));
    }

    private static String legacyPrefix(TileId tile) {
        if (tile.variant != null || !"raster".equals(tile.layer)
                || !"png".equals(tile.format)) {
            return null;
        }
        if ("agis-commercial-map".equals(tile.source)) return "CM";
        if ("agis-military-map".equals(tile.source)) return "MM";
        if ("agis-satellite-imagery".equals(tile.source)) return "UI";
        return null;
    }

    private static long parseBoundedLong(String rawValue, long max) {
        String value = urlDecode(rawValue);
        // Only digits pass, so signs, blanks and empty values throw. A digit string beyond long
        // range makes Long.parseLong throw NumberFormatException, which is also an
        // IllegalArgumentException.
        if (!value.matches("[0-9]+")) {
            throw new IllegalArgumentException("invalid number");
        }
        long parsed = Long.parseLong(value);
        if (parsed > max) {
            throw new IllegalArgumentException("number too large");
        }
        return parsed;
    }

    private static boolean isSafeName(String value, int maxLength) {
        // . and .. are refused explicitly because the character set allows dots; with no slashes
        // allowed, a name cannot reach outside its directory.
        return value != null && !value.isEmpty()
                && value.length() <= maxLength
                && !".".equals(value) && !"..".equals(value)
                && value.matches("[A-Za-z0-9._-]+");
    }

    static boolean isValidTile(String format, byte[] data) {
        if (data == null || data.length == 0
                || data.length > MAX_BYTES) {
            return false;
        }
        // pbf data passes on size alone; any other format must start with the eight-byte PNG
        // signature.
        if ("pbf".equals(format)) return true;
        if (data.length < PNG_SIGNATURE.length) return false;
        for (int index = 0; index < PNG_SIGNATURE.length; index++) {
            if (data[index] != PNG_SIGNATURE[index]) return false;
        }
        return true;
    }

    private static byte[] readFully(File file, int length) {
        byte[] data = new byte[length];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) throw new IOException("tile length changed");
                offset += read;
            }
            // Requires end of file after exactly length bytes, so a file that changed between the
            // size check and the read fails instead of being cut short.
            if (input.read() >= 0) {
                throw new IOException("tile length changed");
            }
            return data;
        } catch (IOException error) {
            // Wrapped as a runtime exception so that handleRequest's catch turns it into an error
            // event.
            throw new IllegalStateException("tile read failed", error);
        }
    }

    /**
     * Writes a temporary file in the target directory, syncs it to disk, then renames it over the
     * target path.
     */
    private static void writeAtomically(File target, byte[] data) {
        File parent = target.getParentFile();
        // If the directory can neither be created nor found, the write is dropped silently.
        if (!parent.mkdirs() && !parent.isDirectory()) return;
        if (target.isDirectory()) return;
        File temporary = new File(parent,
                target.getName() + ".tmp-" + System.nanoTime());
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            output.flush();
            output.getFD().sync();
        } catch (IOException error) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            // An I/O failure discards the temporary file without telling the caller.
            return;
        }
        // An existing tile is kept; the temporary copy is then discarded.
        if (target.exists() || !temporary.renameTo(target)) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
        }
    }

    private static String urlDecode(String value) {
        try {
            @SuppressWarnings("deprecation")
            String decoded = URLDecoder.decode(value, "UTF-8");
            return decoded;
        } catch (Exception error) {
            // Every decoding failure, including a null input or a bad escape, surfaces as
            // IllegalArgumentException for the callers' catches.
            throw new IllegalArgumentException("invalid encoded field", error);
        }
    }

    private void notifyListener(
            final String requestId, final String event,
            final String base64, final long expectedBytes) {
        listener.onEvent(requestId, event, base64, expectedBytes);
    }

    private static final class TileId {
        final String source;
        final String layer;
        final String variant;
        final int zoom;
        final long column;
        final long row;
        final String format;

        TileId(String source, String layer, String variant,
                int zoom, long column, long row, String format) {
            this.source = source;
            this.layer = layer;
            this.variant = variant;
            this.zoom = zoom;
            this.column = column;
            this.row = row;
            this.format = format;
        }
    }

    /**
     * Holds an in-progress write: the target and format fixed at writeBegin, plus the bytes
     * gathered until writeEnd.
     */
    private static final class PendingWrite {
        final File target;
        final String format;
        final int expectedLength;
        final ByteArrayOutputStream buffer;

        PendingWrite(File target, String format, int expectedLength) {
            this.target = target;
            this.format = format;
            this.expectedLength = expectedLength;
            // Initial capacity is capped at 64 KiB so a large declared size does not allocate up
            // front; the buffer grows as chunks arrive.
            this.buffer = new ByteArrayOutputStream(
                    Math.min(expectedLength, 64 * 1024));
        }
    }
}
