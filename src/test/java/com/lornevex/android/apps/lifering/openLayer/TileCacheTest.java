package com.lornevex.android.apps.lifering.openLayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<String>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private TileCache cache;

    @Before
    public void setUp() throws Exception {
        cache = new TileCache(folder.newFolder("tiles"), new TileCache.Codec() {
            @Override
            public byte[] decode(String base64) {
                return Base64.getDecoder().decode(base64);
            }

            @Override
            public String encode(byte[] bytes) {
                return Base64.getEncoder().encodeToString(bytes);
            }
        }, new TileCache.Listener() {
            @Override
            public void onEvent(String requestId, String event, String base64, long expectedBytes) {
                events.add(requestId + ":" + event);
                if (base64 != null) {
                    byte[] chunk = Base64.getDecoder().decode(base64);
                    received.write(chunk, 0, chunk.length);
                }
            }
        });
    }

    private static byte[] png(int size) {
        byte[] data = new byte[size];
        byte[] sig = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
        System.arraycopy(sig, 0, data, 0, sig.length);
        for (int i = sig.length; i < size; i++) data[i] = (byte) i;
        return data;
    }

    private static String encode(byte[] data) {
        return URLEncoder.encode(Base64.getEncoder().encodeToString(data), StandardCharsets.UTF_8);
    }

    private void upload(String id, byte[] data) {
        String tile = "osm,base,5,10,12,png";
        cache.handleRequest("uiAction,geodataCache,writeBegin," + id + "," + tile + "," + data.length);
        int half = data.length / 2;
        byte[] a = new byte[half];
        byte[] b = new byte[data.length - half];
        System.arraycopy(data, 0, a, 0, half);
        System.arraycopy(data, half, b, 0, b.length);
        // The page sends each chunk URL-encoded, so '+' and '/' of base64 survive.
        cache.handleRequest("uiAction,geodataCache,writeChunk," + id + "," + encode(a));
        cache.handleRequest("uiAction,geodataCache,writeChunk," + id + "," + encode(b));
        cache.handleRequest("uiAction,geodataCache,writeEnd," + id);
    }

    @Test
    public void storedTileIsReadBackInChunks() {
        byte[] tile = png(50000);
        upload("w1", tile);

        assertTrue(cache.handleRequest("uiAction,geodataCache,read,r1,osm,base,5,10,12,png"));

        assertEquals("r1:hitBegin", events.get(0));
        assertEquals("r1:hitEnd", events.get(events.size() - 1));
        // 50000 bytes in 24 KiB pieces: three chunks.
        assertEquals(5, events.size());
        assertArrayEquals(tile, received.toByteArray());
    }

    @Test
    public void uploadThatIsNoPngIsDiscarded() {
        byte[] notPng = new byte[100];
        upload("w2", notPng);

        cache.handleRequest("uiAction,geodataCache,read,r2,osm,base,5,10,12,png");

        assertEquals("r2:miss", events.get(events.size() - 1));
    }

    @Test
    public void requestIdWithPathCharactersIsRefused() {
        cache.handleRequest("uiAction,geodataCache,read,..%2Fx,osm,base,5,10,12,png");

        assertEquals("../x:error", events.get(0));
    }
}
