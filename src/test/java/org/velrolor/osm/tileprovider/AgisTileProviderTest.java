package org.velrolor.osm.tileprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velrolor.osm.MapDirectories;
import org.velrolor.osm.OpenStreetMapRendererInfo;

@RunWith(RobolectricTestRunner.class)
public class AgisTileProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File oldAgis;
    private File oldMapnik;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile OpenStreetMapTile loaded;
    private volatile String loadedPath;

    @Before
    public void setUp() {
        oldAgis = MapDirectories.TILE_BASE_AGIS;
        oldMapnik = MapDirectories.MAPNIK_TILE_BASE;
        MapDirectories.TILE_BASE_AGIS = folder.getRoot();
        MapDirectories.MAPNIK_TILE_BASE = new File(folder.getRoot(), "Mapnik");
    }

    @After
    public void tearDown() {
        MapDirectories.TILE_BASE_AGIS = oldAgis;
        MapDirectories.MAPNIK_TILE_BASE = oldMapnik;
    }

    private AgisTileProvider provider() {
        return new AgisTileProvider(new IOpenStreetMapTileProviderCallback() {
            @Override
            public void mapTileRequestCompleted(OpenStreetMapTile aTile, String aTilePath) {
                loaded = aTile;
                loadedPath = aTilePath;
                done.countDown();
            }
        });
    }

    private static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
    }

    @Test
    public void firstListedSourceWithATileWins() throws Exception {
        write(new File(folder.getRoot(), "5/10/LC12.png"), 10);
        write(new File(folder.getRoot(), "Mapnik/5/10/12.png"), 10);
        AgisTileProvider provider = provider();
        provider.setRasterSources(null, new String[] { "LC", "OS" });

        provider.loadMapTileAsync(new OpenStreetMapTile(OpenStreetMapRendererInfo.MAPNIK, 5, 10, 12));

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("LC", loaded.getSource());
        assertTrue(loadedPath.endsWith("5/10/LC12.png"));
    }

    @Test
    public void emptyTileFileIsPassedOver() throws Exception {
        write(new File(folder.getRoot(), "5/10/LC12.png"), 0);
        write(new File(folder.getRoot(), "Mapnik/5/10/12.png"), 10);
        AgisTileProvider provider = provider();
        provider.setRasterSources(null, new String[] { "LC", "OS" });

        provider.loadMapTileAsync(new OpenStreetMapTile(OpenStreetMapRendererInfo.MAPNIK, 5, 10, 12));

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("OS", loaded.getSource());
        assertTrue(loadedPath.endsWith("Mapnik/5/10/12.png"));
    }
}
