/*
 * Builds ArchiveModel instances for standalone use. newArchiveModel pairs the model with a runner
 * whose runAwait only counts down the latch, so notifier calls return without delivering anything
 * to observers. createArchiveModel creates the archive file under a fixed Archive directory at the
 * root of the C: drive. Creation failures are logged at SEVERE and swallowed, so the caller gets
 * no exception back.
 */
package com.cyvavia.media.core.model.archive;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.database.properties.SqliteProperties;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class helps setup the archive model
 */
public class ArchiveModelHelper
{
    /**
     * Stub runner that only counts down the latch without running the task
     */
    private static class MainPlatformRunner extends PlatformRunner
    {
        @Override
        public void runAwait(Runnable runnable, CountDownLatch countDownLatch)
        {
            // Releasing the latch without running the task keeps the notifier's wait from
            // blocking.
            countDownLatch.countDown();
        }
    }

    public static void createArchiveModel(ArchiveModel archiveModel, long archiveId, TrackList trackList)
    {
        PlatformType platformType = PlatformType.JAVA;
        File dir = new File("C:\\");
        dir = new File(dir, "Archive");
        // The name follows ArchiveModel.createFilename, for example Archive_7.db for id 7.
        String filename = ArchiveModel.createFilename(archiveId);
        File file = new File(dir, filename);

        Properties properties = SqliteProperties.newArchiveProperties();
        try
        {
            archiveModel.create(file, properties, platformType, archiveId, trackList);
        }
        catch (SQLException | IOException ex)
        {
            Logger.getLogger(ArchiveModelHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static ArchiveModel newArchiveModel()
    {
        PlatformRunner platformRunner = new MainPlatformRunner();
        return new ArchiveModel(platformRunner);
    }
}
