/*
 * Manages one archive database: samples per track with timestamps, durations, flags and data, plus
 * key/value facts in the about table such as the archive id, platform type and JSON track list.
 * Nearly every query delegates to sampleDao or aboutDao, which exist only after create or open has
 * run initializeDaos. The model also caches the archive id, the first timestamp and per-track
 * current and last trackSampleIds, which close resets, and hands out trackSampleIds in sequence
 * through getNextTrackSampleId. Observers are kept in a copy-on-write set that is shared with the
 * notifier.
 */
package com.cyvavia.media.core.model.archive;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.dao.AboutDao;
import com.cyvavia.media.core.dao.ArchiveDao;
import com.cyvavia.media.core.dao.Dao;
import com.cyvavia.media.core.dao.SampleDao;
import com.cyvavia.media.core.database.ArchiveDatabase;
import com.cyvavia.media.core.exception.ModelAlreadyOpenException;
import com.cyvavia.media.core.exception.ModelVersionException;
import com.cyvavia.media.core.exception.SampleDoesNotExistException;
import com.cyvavia.media.core.model.Model;
import com.cyvavia.media.core.model.ModelVersion;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.platform.PlatformRunner;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * The Archive Model
 */
public class ArchiveModel extends Model
{
    private static final Logger logger = Logger.getLogger(ArchiveModel.class.getName());

    // default extension used for model files
    public static final String FILE_EXTENSION = ".db";
    public static final String FILE_NAME = "Archive_";
    /**
     * Holds the same 1.0.0 numbers as VERSION_1_0_X; open writes it into a database that has no
     * stored model version.
     */
    public static final ModelVersion VERSION_1_0_X = new ModelVersion(1, 0, 0);
    public static final ModelVersion VERSION_1_0_0 = new ModelVersion(1, 0, 0);
    public static final ModelVersion VERSION_CURRENT = VERSION_1_0_X;
    /**
     * Marker for no cached first timestamp; getCachedFirstTimestampUs keeps retrying its lookup
     * while the cache holds this value.
     */
    public static final long INVALID_TIMESTAMP_US = -1;
    /**
     * Returned by getLastTrackSampleId when the last trackSampleId of a track cannot be looked up.
     */
    public static final long INVALID_TRACK_SAMPLE_ID = -1;
    /**
     * Starting trackSampleId that getNextTrackSampleId hands out for a track with no current
     * entry.
     */
    public static final long FIRST_TRACK_SAMPLE_ID = 1;

    /**
     * One hour, 3,600,000,000 microseconds; the initial cachedTimeLimitUs, which close leaves
     * unchanged.
     */
    public static final long DEFAULT_TIME_LIMIT_US = TimeUnit.HOURS.toMicros(1);

    /**
     * Keys under which the archive id and the JSON track list are stored through aboutDao.
     */
    protected static final String ARCHIVE_ID_KEY = "ArchiveId";
    protected static final String TRACK_LIST_KEY = "TrackList";

    /**
     * Null until initializeDaos runs during create or open; every sample query dereferences it.
     */
    protected SampleDao sampleDao = null;

    protected final ArchiveModelNotifier notifier;
    protected final Set<ArchiveModelObserver> observers = new CopyOnWriteArraySet<>();

    /**
     * Caches filled by create, open or lazy lookups; close puts the archive id and first timestamp
     * back to their invalid markers.
     */
    protected long cachedArchiveId = Archive.INVALID_ID;
    protected long cachedTimeLimitUs = DEFAULT_TIME_LIMIT_US;
    protected long cachedFirstTimestampUs = INVALID_TIMESTAMP_US;
    // keep track of the current and the last trackSampleIds for a given track
    protected final Map<Integer, Long> currentTrackSampleIdMap;
    /**
     * Per track, currentTrackSampleIdMap holds the next id to hand out and lastTrackSampleIdMap
     * the highest id known; both are cleared on close.
     */
    protected final Map<Integer, Long> lastTrackSampleIdMap;

    public ArchiveModel(PlatformRunner platformRunner)
    {
        super(new ArchiveDatabase("sqlite"));
        // The notifier gets this very set, so observers added or removed here are the ones it
        // iterates.
        notifier = new ArchiveModelNotifier(platformRunner, observers);
        currentTrackSampleIdMap = new ConcurrentHashMap<>();
        lastTrackSampleIdMap = new ConcurrentHashMap<>();
    }

    public static String createFilename(long archiveId)
    {
        // For archiveId 42 this gives Archive_42.db.
        return FILE_NAME + Long.toString(archiveId) + FILE_EXTENSION;
    }

    /**
     * Adds an observer to the set of observers for this object, provided that it is not the same as some observer
     * already in the set. The order in which notifications will be delivered to multiple observers is not specified.
     *
     * @param archiveModelObserver the observer to be added.
     * @return true if the observer is added, on duplicate returns false
     */
    public boolean addObserver(ArchiveModelObserver archiveModelObserver)
    {
        // The copy-on-write set lets the notifier iterate while observers are added or removed;
        // equal observers are kept once.
        return observers.add(archiveModelObserver);
    }

    /**
     * @return true if the archive was opened and is now closed
     *
     * @throws SQLException
     */
    @Override
    public boolean close() throws SQLException
    {
        // Closes the connection and database first, then resets the caches so a later open or
        // create starts without stale ids.
        boolean wasClosed = super.close();
        cachedArchiveId = Archive.INVALID_ID;
        cachedFirstTimestampUs = INVALID_TIMESTAMP_US;
        currentTrackSampleIdMap.clear();
        lastTrackSampleIdMap.clear();
        return wasClosed;
    }

    public long countSamples() throws SQLException
    {
        // Like the other sample queries, this needs an open model, since sampleDao is set only by
        // initializeDaos.
        return sampleDao.countSamples();
    }

    public long countSamplesByTrackId(int trackId) throws SQLException
    {
        return sampleDao.countSamplesByTrackId(trackId);
    }

    public Connection create(File file, Properties properties,
                             PlatformType platformType,
                             long archiveId, TrackList trackList) throws IOException, SQLException
    {
        // Must run first: it opens the connection, creates tables and DAOs and stores the model
        // version, and the about-table writes below need that aboutDao.
        super.create(file, VERSION_CURRENT, properties);
        // Cached before the id is written, so getCachedArchiveId holds it even if a later store
        // throws.
        cachedArchiveId = archiveId;
        setPlatformType(platformType);
        createArchiveId(archiveId);
        setTrackList(trackList);
        return connection;
    }

    public boolean createArchiveId(long archiveId) throws SQLException
    {
        return aboutDao.createLongValue(ARCHIVE_ID_KEY, archiveId);
    }

    public long createSample(int trackId, long timestampUs,
                             long durationUs, int flags, byte[] data) throws SQLException
    {
        return sampleDao.createSample(trackId, timestampUs, durationUs, flags, data);
    }

    public void deleteSample(long sampleId)
    {
        sampleDao.deleteSample(sampleId);
    }

    public List<Sample> findAllSamples() throws SQLException
    {
        return sampleDao.findAllSamples();
    }

    public List<Sample> findAllSamplesByTrackId(int trackId) throws SQLException
    {
        return sampleDao.findAllSamplesByTrackId(trackId);
    }

    public Long findArchiveId() throws SQLException
    {
        return aboutDao.findLongValue(ARCHIVE_ID_KEY);
    }

    public Sample findFirstSample() throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findFirstSample();
    }

    public Sample findFirstSampleByTrackId(int trackId) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findFirstSampleByTrackId(trackId);
    }

    public long findFirstTimestampUs() throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findFirstTimeStamp();
    }

    public Sample findLastSample() throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findLastSample();
    }

    public Sample findLastSampleByTrackId(int trackId) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findLastSampleByTrackId(trackId);
    }

    public long findLastTimestampUs() throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findLastTimeStamp();
    }

    public long findLastTrackSampleIdByTrackId(int trackId) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findLastTrackSampleIdByTrackId(trackId);
    }

    public Sample findSampleBySampleId(long sampleId) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findSampleBySampleId(sampleId);
    }

    public Sample findSampleByTrackSampleId(int trackId, long trackSampleId) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findSampleByTrackSampleId(trackId, trackSampleId);
    }

    public TrackList findTrackList() throws SQLException
    {
        // Reads back the JSON stored by setTrackList under TRACK_LIST_KEY.
        return TrackList.fromJson(aboutDao.findStringValue(TRACK_LIST_KEY));
    }

    public long findTrackSampleIdByClosestTimestamp(int trackId, long timestampUs, int trackType) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findTrackSampleIdByClosestTimestamp(trackId, timestampUs, trackType);
    }

    public long findTrackSampleIdByClosestTimestampAndFlags(int trackId, long timestampUs, int trackType, int flags) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findTrackSampleIdByClosestTimestampAndFlags(trackId, timestampUs, trackType, flags);
    }

    public long findTrackSampleIdByPreviousOrNextTimestamp(int trackId, long timestampUs) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findTrackSampleIdByPreviousOrNextTimestamp(trackId, timestampUs);
    }

    public long findTrackSampleIdByPreviousOrNextTimestampAndFlags(int trackId, long timestampUs, int flags) throws SampleDoesNotExistException, SQLException
    {
        return sampleDao.findTrackSampleIdByPreviousOrNextTimestampAndFlags(trackId, timestampUs, flags);
    }

    public long getCachedArchiveId()
    {
        return cachedArchiveId;
    }

    public long getCachedFirstTimestampUs()
    {
        // Lazy cache: the first call with samples present queries the database once, and later
        // calls return the stored value without a query.
        if (cachedFirstTimestampUs == INVALID_TIMESTAMP_US)
        {
            try
            {
                cachedFirstTimestampUs = findFirstTimestampUs();
            }
            catch (SQLException | SampleDoesNotExistException ex)
            {
                // the first timestamp stays invalid
            }
        }
        // Stays -1 when the lookup failed or there are no samples, so the next call tries again.
        return cachedFirstTimestampUs;
    }

    public long getCachedTimeLimitUs()
    {
        return cachedTimeLimitUs;
    }

    /**
     * @param trackId the trackId
     * @return the last trackSampleId for the specified trackId
     */
    public synchronized long getLastTrackSampleId(int trackId)
    {
        // Default when neither the cache nor the database yields an id.
        long lastTrackSampleId = INVALID_TRACK_SAMPLE_ID;
        // A value set through setLastTrackSampleId or a prior lookup wins over the database.
        if (lastTrackSampleIdMap.containsKey(trackId))
        {
            lastTrackSampleId = lastTrackSampleIdMap.get(trackId);
        }
        else
        {
            try
            {
                lastTrackSampleId = sampleDao.findLastTrackSampleIdByTrackId(trackId);
                // Only a successful lookup is cached; a failure stays uncached, so the database is
                // asked again next time.
                lastTrackSampleIdMap.put(trackId, lastTrackSampleId);
            }
            catch (SQLException | SampleDoesNotExistException ex)
            {
                // the last trackSampleId stays invalid
            }
        }
        return lastTrackSampleId;
    }

    /**
     * @param trackId the trackId
     * @param stopAtLast true to keep returning the last trackSampleId instead
     * of advancing past it
     * @return the next trackSampleId for the specified trackId
     */
    public synchronized long getNextTrackSampleId(int trackId, boolean stopAtLast)
    {
        // Example with last id 3 for a new track: calls return 1, 2, 3; with stopAtLast true,
        // later calls keep returning 3, and without it they return 4, 5 and so on past the last
        // sample.
        long nextTrackSampleId = FIRST_TRACK_SAMPLE_ID;
        if (currentTrackSampleIdMap.containsKey(trackId))
        {
            nextTrackSampleId = currentTrackSampleIdMap.get(trackId);
        }
        // If the last id is -1 because the lookup failed, stopAtLast never matches and ids keep
        // advancing.
        long lastTrackSampleId = getLastTrackSampleId(trackId);
        if (stopAtLast && nextTrackSampleId == lastTrackSampleId)
        {
            return nextTrackSampleId;
        }
        nextTrackSampleId = nextTrackSampleId + 1;
        // Stores the id for the following call and returns the one just consumed.
        currentTrackSampleIdMap.put(trackId, nextTrackSampleId);

        return nextTrackSampleId - 1;
    }

    public ArchiveModelNotifier getNotifier()
    {
        return notifier;
    }

    public void index() throws SQLException
    {
        sampleDao.index();
    }

    @Override
    protected void initializeDaos() throws SQLException
    {
        super.initializeDaos();
        aboutDao = AboutDao.newInstance(connection);
        // Both DAOs use the connection just opened by create or open; Model calls this after
        // assigning that connection.
        sampleDao = SampleDao.newInstance(connection);
    }

    /**
     * @return a connection to the model
     *
     * @throws ModelAlreadyOpenException if the model was previously opened.
     * Does not alter the opened model in this case.
     * @throws IOException if there is a problem opening the database file
     * @throws SQLException if there is a problem accessing the database
     */
    public Connection open(File file) throws ModelAlreadyOpenException, ModelVersionException,
                                             IOException, SQLException
    {
        // Throws if already open, and closes again if the version check fails, so the steps below
        // run only on a successfully opened model.
        super.open(file, VERSION_CURRENT);

        // check and maybe store the model's version number
        ModelVersion modelVersion = aboutDao.findModelVersion();
        // A database lacking a version row passed the check in Model.open; it gets 1.0.0 recorded
        // here.
        if (modelVersion == null)
        {
            aboutDao.createModelVersion(VERSION_1_0_0);
        }
        // cache some stuff now for future reference
        cachedArchiveId = findArchiveId();

        return connection;
    }

    /**
     * Removes an observer from the set of observers of this object. Passing null to this method will have no effect.
     *
     * @param archiveModelObserver the observer to be deleted
     * @return true if the observer is removed, on non-existant returns false, on null returns false
     */
    public boolean removeObserver(ArchiveModelObserver archiveModelObserver)
    {
        return observers.remove(archiveModelObserver);
    }

    public void removeObservers()
    {
        observers.clear();
    }

    public void setCachedTimeLimitUs(long cachedTimeLimitUs)
    {
        this.cachedTimeLimitUs = cachedTimeLimitUs;
    }

    /**
     * Repositions the sequence: the next getNextTrackSampleId call for this track returns this id.
     */
    public synchronized void setCurrentTrackSampleId(int trackId, long currentTrackSampleId)
    {
        currentTrackSampleIdMap.put(trackId, currentTrackSampleId);
    }

    /**
     * Overrides the cached last id, so getLastTrackSampleId stops consulting the database for this
     * track.
     */
    public synchronized void setLastTrackSampleId(int trackId, long lastTrackSampleId)
    {
        lastTrackSampleIdMap.put(trackId, lastTrackSampleId);
    }

    public void setPlatformType(PlatformType platformType) throws SQLException
    {
        // Stored under the literal key PlatformType in the about table.
        aboutDao.createStringValue("PlatformType", platformType.toString());
    }

    public void setTrackList(TrackList trackList) throws SQLException
    {
        aboutDao.createStringValue(TRACK_LIST_KEY, trackList.toJson());
    }

    public void upgrade1_4() throws SQLException
    {
        Dao dao = ArchiveDao.newInstance(connection);

        // Each rename is guarded by upgrade_hasColumn, so running this again on an already
        // upgraded table changes nothing.
        if (dao.upgrade_hasColumn("archive_t", "latitude"))
        {
            dao.upgrade_renameColumn("archive_t", "latitude", "x_latiude");
        }
        if (dao.upgrade_hasColumn("archive_t", "longitude"))
        {
            dao.upgrade_renameColumn("archive_t", "longitude", "x_longitude");
        }
    }

    public void zeroOffsetSampleTimestamp(Sample sample)
    {
        // Uses the cached first timestamp, which is -1 when no sample could be found.
        sample.zeroOffsetTimestamp(getCachedFirstTimestampUs());
    }
}
