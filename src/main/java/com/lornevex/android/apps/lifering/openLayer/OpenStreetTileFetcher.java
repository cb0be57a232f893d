/*
 * Downloads one map tile as PNG bytes for a path of the form zoom/x/y.png. The path is parsed and
 * range-checked, then appended to the tile server URL from the application settings. The
 * connection is opened through a ConnectionFactory, which by default opens a real
 * HttpURLConnection. The response must be a direct 200 no larger than 8 MiB, and the bytes must
 * pass TileCache's png check. The connection is disconnected in a finally block on every exit path
 * after it is opened.
 */
package com.lornevex.android.apps.lifering.openLayer;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OpenStreetTileFetcher {
    /**
     * matches() anchors the pattern to the whole path; at most ten digits per index keeps
     * Long.parseLong from overflowing.
     */
    private static final Pattern tilePattern = Pattern.compile("([0-9]{1,2})/([0-9]{1,10})/([0-9]{1,10})\\.png");

    static byte[] fetchTile(String tilePath) throws IOException {
        return fetchTile(tilePath, url -> (HttpURLConnection) url.openConnection());
    }

    static byte[] fetchTile(String tilePath, ConnectionFactory connectionFactory) throws IOException {
        Matcher matcher = tilePattern.matcher(tilePath);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid OpenStreet tile path");
        }
        int zoom = Integer.parseInt(matcher.group(1));
        long x = Long.parseLong(matcher.group(2));
        long y = Long.parseLong(matcher.group(3));
        // A zoom of z allows indices 0 to 2^z - 1, so zoom 3 gives maxIndex 8 and accepts x and y
        // from 0 to 7. A long shift uses only the low six bits of its count, so zoom values 31 to
        // 99 are rejected by the zoom > 30 test, not by maxIndex.
        long maxIndex = 1L << zoom;
        if (zoom > 30 || x >= maxIndex || y >= maxIndex) {
            throw new IllegalArgumentException("Invalid OpenStreet tile coordinate");
        }
        // the tile server of the settings (INTERNET_MAP_URL), as the raster tiles take it
        HttpURLConnection connection = connectionFactory.open(new URL(LifeRingApplication.getInstance().getSettings().getTileServerUrl()
                + zoom + "/" + x + "/" + y + ".png"));
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // A 3xx reply is not followed; it fails the status check below as an IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "image/png");
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("OpenStreet HTTP " + responseCode);
            }
            // getContentLength() returns -1 when the length is unknown, which passes here, so the
            // size cap is enforced again while reading.
            if (connection.getContentLength() > 8 * 1024 * 1024) {
                throw new IOException("OpenStreet tile too large");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before each write, so the buffer never grows past 8 MiB even
                    // when the server sends no length.
                    if (output.size() + read > 8 * 1024 * 1024) {
                        throw new IOException("OpenStreet tile too large");
                    }
                    output.write(buffer, 0, read);
                }
                byte[] tile = output.toByteArray();
                if (!TileCache.isValidTile("png", tile)) {
                    throw new IOException("Invalid OpenStreet PNG");
                }
                return tile;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Lets a caller choose how the URL becomes a connection; the one-argument fetchTile passes
     * url.openConnection().
     */
    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }
}
