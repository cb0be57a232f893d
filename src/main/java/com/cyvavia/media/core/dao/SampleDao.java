package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.SampleDoesNotExistException;
import com.cyvavia.media.core.pojo.sample.Sample;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SampleDao extends Dao {

    /**
     * Selectors for the option argument of the timestamp finders: PREVIOUS takes the latest sample
     * at or before the time, NEXT the earliest at or after it, and CLOSEST whichever of those two
     * is nearer.
     */
    public static final int FIND_OPTION_PREVIOUS = 0;
    public static final int FIND_OPTION_NEXT = 1;
    public static final int FIND_OPTION_CLOSEST = 2;
    
    /**
     * Sentinels that mark "no value read yet". The finders compare against them after the query,
     * so a result still equal to -1 becomes SampleDoesNotExistException.
     */
    public static final long INVALID_TIMESTAMP_US = -1;
    public static final long INVALID_TRACK_SAMPLE_ID = -1;
    
    public static final String FRAME_TABLE = "sample_t";
    
    protected static final String FRAMETABLE_CSV = FRAME_TABLE + ".csv";
    private static final Logger logger = Logger.getLogger(SampleDao.class.getName());

    /**
     * Created once by prepareStatements and reused by both insert methods, which rebind all five
     * parameters on each call before executing.
     */
    protected PreparedStatement createSamplePreparedStatement;
    /**
     * Set only when preparing the insert statement failed, so the insert methods can rethrow the
     * original cause.
     */
    private SQLException prepareError;

    protected SampleDao(Connection connection) {
        super(connection);
    }
    
    /**
     * Static so the schema can be created before any DAO exists. IF NOT EXISTS makes repeated
     * calls harmless. The batch runs in order, so the table exists before its indexes are built.
     */
    public static void createSampleTable(Connection connection) throws SQLException {
        
        try (Statement statement = connection.createStatement()) {
            statement.addBatch("CREATE TABLE IF NOT EXISTS " + FRAME_TABLE + " (sample_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, track_id INTEGER NOT NULL, track_sample_id INTEGER NOT NULL, timestamp_us INTEGER NOT NULL, flags INTEGER NOT NULL, bytes BLOB NOT NULL); ");
            // Serves lookups by track plus per-track sequence number, such as
            // findSampleByTrackSampleId and findLastTrackSampleIdByTrackId.
            statement.addBatch("CREATE INDEX IF NOT EXISTS track_id_track_sample_id_idx ON sample_t (track_id, track_sample_id)");
            // Serves the per-track MIN and MAX range queries on timestamp_us in the timestamp
            // finders.
            statement.addBatch("CREATE INDEX IF NOT EXISTS track_id_timestamp_us_idx ON sample_t (track_id, timestamp_us)");
            statement.executeBatch();
        }
       
    }

    /**
     * The constructor is protected, so this factory is the public way in. It never throws; a
     * prepare failure is stored and reported on the first insert instead.
     */
    public static SampleDao newInstance(Connection connection) {
        SampleDao frameTable = new SampleDao(connection);
        frameTable.prepareStatements();
        return frameTable;
    }

    /**
     * COUNT(*) always yields exactly one row, so an empty table returns 0 rather than leaving
     * res.next() false.
     */
    public long countSamples() throws SQLException {
        long numSamples = 0;
        PreparedStatement statement = this.connection.prepareStatement("SELECT COUNT(*) AS total FROM " + FRAME_TABLE);
        try {
            ResultSet res = statement.executeQuery();
            if (res.next()) {
                numSamples = res.getLong("total");
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return numSamples;
    }

    /**
     * Returns 0 for a track with no rows, and the first- and last-sample finders use that as their
     * emptiness test.
     */
    public long countSamplesByTrackId(int trackId) throws SQLException {
        long numSamples = 0;
        PreparedStatement statement = this.connection.prepareStatement("SELECT COUNT(*) AS total FROM " + FRAME_TABLE + " WHERE track_id = ?");
        try {
            statement.setInt(1, trackId);
            ResultSet res = statement.executeQuery();
            if (res.next()) {
                numSamples = res.getLong("total");
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return numSamples;
    }

    /**
     * Inserts a sample.
     *
     * @return the generated sample id, or -1 if none was returned
     * @throws java.sql.SQLException
     */
    public long createSample(int trackId, long trackSampleId, long timestampUs, int flags, byte[] bytes) throws SQLException {
        // With the statement null and prepareError set, every insert rethrows that same
        // SQLException object.
        if (createSamplePreparedStatement == null && prepareError != null) {
            throw prepareError;
        }
        // Bind order must match the column list in prepareStatements: track_id, track_sample_id,
        // timestamp_us, flags, bytes.
        createSamplePreparedStatement.setInt(1, trackId);
        createSamplePreparedStatement.setLong(2, trackSampleId);
        createSamplePreparedStatement.setLong(3, timestampUs);
        createSamplePreparedStatement.setInt(4, flags);
        createSamplePreparedStatement.setBytes(5, bytes);
        createSamplePreparedStatement.executeUpdate();
        // The generated key is the new sample_id assigned by AUTOINCREMENT. If the driver returns
        // no key row, the method falls back to Sample.INVALID_ID.
        ResultSet rs = createSamplePreparedStatement.getGeneratedKeys();
        if (rs.next()) {
            return rs.getLong(1);
        }
        return Sample.INVALID_ID;
    }

    /**
     * Performs the same steps as createSample, but through a local reference to the shared insert
     * statement. The bind order and the generated-key handling are identical.
     */
    public long createSampleOptimized(int trackId, long trackSampleId, long timestampUs, int flags, byte[] bytes) throws SQLException {
        if (createSamplePreparedStatement == null && prepareError != null) {
            throw prepareError;
        }
        PreparedStatement prepStmt = this.createSamplePreparedStatement;
        prepStmt.setInt(1, trackId);
        prepStmt.setLong(2, trackSampleId);
        prepStmt.setLong(3, timestampUs);
        prepStmt.setInt(4, flags);
        prepStmt.setBytes(5, bytes);
        prepStmt.executeUpdate();
        ResultSet rs = prepStmt.getGeneratedKeys();
        if (rs.next()) {
            return rs.getLong(1);
        }
        return Sample.INVALID_ID;
    }

    public void deleteSample(long sampleId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<Sample> findAllSamples() throws SQLException {
        List<Sample> samples;
        PreparedStatement statement = this.connection.prepareStatement("SELECT * FROM " + FRAME_TABLE + ";");
        try {
            ResultSet res = statement.executeQuery();
            // Rows are converted while the statement is still open, because closing a JDBC
            // statement also closes its ResultSet.
            samples = Dao.getNextSamples(res);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return samples;
    }
    
    public List<Sample> findAllSamplesByTrackId(int trackId) throws SQLException {
        List<Sample> samples;
        PreparedStatement statement = this.connection.prepareStatement("SELECT * FROM " + FRAME_TABLE + " WHERE track_id = ?;");
        try {
            statement.setInt(1, trackId);
            ResultSet res = statement.executeQuery();
            samples = Dao.getNextSamples(res);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return samples;
    }

    /**
     * The count check makes an empty table fail fast. Otherwise the row with sample_id 1 is
     * returned, and if no such row exists, findSampleBySampleId throws the same exception type.
     */
    public Sample findFirstSample() throws SampleDoesNotExistException, SQLException {
        if (countSamples() == 0) {
            throw new SampleDoesNotExistException("First archive sample does not exist");
        }
        return findSampleBySampleId(1);
    }
    
    /**
     * Looks up track_sample_id 1 within the track, so it depends on per-track numbering starting
     * at 1.
     */
    public Sample findFirstSampleByTrackId(int trackId) throws SampleDoesNotExistException, SQLException {
        if (countSamplesByTrackId(trackId) == 0) {
            throw new SampleDoesNotExistException("First archive sample does not exist");
        }
        return findSampleByTrackSampleId(trackId, 1);
    }

    public long findFirstTimeStamp() throws SampleDoesNotExistException, SQLException {
        long firstTimestamp = INVALID_TIMESTAMP_US;
        // MIN over an empty table still returns one row whose value is NULL.
        PreparedStatement statement = this.connection.prepareStatement("SELECT MIN(timestamp_us) AS result FROM " + FRAME_TABLE);
        try {
            ResultSet res = statement.executeQuery();
            if (res.next()) {
                firstTimestamp = res.getLong("result");
                // getLong reports NULL as 0, so without the wasNull check an empty table would
                // yield a first timestamp of 0 instead of an exception.
                if (res.wasNull()) {
                    throw new SampleDoesNotExistException("Did not find first sample");
                }
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return firstTimestamp;
    }

    /**
     * Uses the row count as the id. For example, 5 rows lead to a lookup of sample_id 5.
     */
    public Sample findLastSample() throws SampleDoesNotExistException, SQLException {
        long numSamples = countSamples();
        if (numSamples == 0) {
            throw new SampleDoesNotExistException("Last archive sample does not exist");
        }
        return findSampleBySampleId(numSamples);
    }

    public Sample findLastSampleByTrackId(int trackId) throws SampleDoesNotExistException, SQLException {
        long numSamples = countSamplesByTrackId(trackId);
        if (numSamples == 0) {
            throw new SampleDoesNotExistException("Last archive sample does not exist");
        }
        
        return null;
    }

    public long findLastTimeStamp() throws SampleDoesNotExistException, SQLException {
        long lastTimestamp = INVALID_TIMESTAMP_US;
        // On an empty table MAX returns a single NULL row, which is handled by the wasNull check
        // below in the same way as in findFirstTimeStamp.
        PreparedStatement statement = this.connection.prepareStatement("SELECT MAX(timestamp_us) AS result FROM " + FRAME_TABLE);
        try {
            ResultSet res = statement.executeQuery();
            if (res.next()) {
                lastTimestamp = res.getLong("result");
                if (res.wasNull()) {
                    throw new SampleDoesNotExistException("Did not find last sample");
                }
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return lastTimestamp;
    }
    
    public long findLastTrackSampleIdByTrackId(int trackId) throws SampleDoesNotExistException, SQLException {
        long lastTrackSampleId = INVALID_TRACK_SAMPLE_ID;
        // Sorting descending with LIMIT 1 picks the highest sequence number for the track, using
        // the track_id and track_sample_id index.
        PreparedStatement statement = connection.prepareStatement("SELECT track_sample_id FROM " + FRAME_TABLE + " WHERE track_id = ? ORDER BY track_sample_id DESC LIMIT 1");
        try {
            statement.setInt(1, trackId);
            ResultSet res = statement.executeQuery();
            if (res.next()) {
                lastTrackSampleId = res.getLong("track_sample_id");
            }
            // No matching row leaves the value at the sentinel, and the sentinel is what raises
            // SampleDoesNotExistException.
            if (lastTrackSampleId == INVALID_TRACK_SAMPLE_ID) {
                throw new SampleDoesNotExistException("Did not find archive sample for trackId: " + trackId);
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return lastTrackSampleId;
    }

    public Sample findSampleBySampleId(long sampleId) throws SampleDoesNotExistException, SQLException {
        Sample sample;
        PreparedStatement statement = this.connection.prepareStatement("SELECT * FROM " + FRAME_TABLE + " WHERE sample_id = ?");
        try {
            statement.setLong(1, sampleId);
            ResultSet res = statement.executeQuery();
            sample = Dao.getNextSample(res);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        // A null from Dao.getNextSample is turned into SampleDoesNotExistException. The statement
        // is already closed at this point, so the exception needs no cleanup.
        if (sample == null) {
            throw new SampleDoesNotExistException("Did not find archive sample with sampleId: " + sampleId);
        }
        return sample;
    }

    public Sample findSampleByTrackSampleId(int trackId, long trackSampleId) throws SampleDoesNotExistException, SQLException {
        Sample sample;
        PreparedStatement statement = this.connection.prepareStatement("SELECT * FROM " + FRAME_TABLE + " WHERE track_id = ? AND track_sample_id = ?");
        try {
            statement.setInt(1, trackId);
            statement.setLong(2, trackSampleId);
            ResultSet res = statement.executeQuery();
            sample = Dao.getNextSample(res);
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        if (sample == null) {
            throw new SampleDoesNotExistException("Did not find archive sample with trackId: " + trackId + " and trackSampleId: " + trackSampleId);
        }
        return sample;
    }

    public long findTrackSampleIdByClosestTimestamp(int trackId, long timestampUs, int option) throws SampleDoesNotExistException, SQLException {
        long trackSampleId = INVALID_TRACK_SAMPLE_ID;
        String query;
        switch (option) {
            case FIND_OPTION_CLOSEST:
                // In SQLite, a bare column next to a single MAX or MIN takes its value from the
                // row holding that extreme. Each half therefore yields the id of the nearest
                // earlier or later sample. Example: samples at 1000 and 2000 with a query at 1600
                // give distances 600 and 400, so the id at 2000 wins.
                query = "SELECT track_sample_id FROM (" +
                    "SELECT track_sample_id, MAX(timestamp_us) AS result FROM " + FRAME_TABLE + " WHERE track_id = ? AND timestamp_us <= ? " +
                    "UNION " +
                    "SELECT track_sample_id, MIN(timestamp_us) AS result FROM " + FRAME_TABLE + " WHERE track_id = ? AND timestamp_us >= ?" +
                ") WHERE result IS NOT NULL ORDER BY ABS(result - ?) LIMIT 1";
                break;
            case FIND_OPTION_NEXT:
                // With no matching row this aggregate still returns one row, and its
                // track_sample_id is NULL. The wasNull check below catches that case.
                query = "SELECT track_sample_id, MIN(timestamp_us) AS result FROM " + FRAME_TABLE + " WHERE track_id = ? AND timestamp_us >= ?";
                break;
            case FIND_OPTION_PREVIOUS:
                query = "SELECT track_sample_id, MAX(timestamp_us) AS result FROM " + FRAME_TABLE + " WHERE track_id = ? AND timestamp_us <= ?";
                break;
            default:
                throw new IllegalArgumentException("invalid option: " + option);
        }
        PreparedStatement statement = this.connection.prepareStatement(query);
        try {
            statement.setInt(1, trackId);
            statement.setLong(2, timestampUs);
            // Only the closest query repeats track and timestamp for its second half and orders by
            // distance, so it takes five parameters. The other two queries take two.
            if (option == FIND_OPTION_CLOSEST) {
                statement.setInt(3, trackId);
                statement.setLong(4, timestampUs);
                statement.setLong(5, timestampUs);
            }
            ResultSet res = statement.executeQuery();
            // The NEXT and PREVIOUS queries always return a row, which may hold NULL. The CLOSEST
            // query returns no row when both halves are empty, which leaves the sentinel for the
            // check below.
            if (res.next()) {
                trackSampleId = res.getLong("track_sample_id");
                if (res.wasNull()) {
                    throw new SampleDoesNotExistException("Did not find a sample with timestamp close to " + timestampUs);
                }
            }
            if (trackSampleId == INVALID_TRACK_SAMPLE_ID) {
                throw new SampleDoesNotExistException("Did not find a sample with timestamp close to " + timestampUs);
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return trackSampleId;
    }
    
    /**
     * Flags must equal the given value exactly, so samples whose flags differ are skipped. The
     * neighbour search then runs as in findTrackSampleIdByClosestTimestamp.
     */
    public long findTrackSampleIdByClosestTimestampAndFlags(int trackId, long timestampUs, int flags, int option) throws SampleDoesNotExistException, SQLException {
        long trackSampleId = INVALID_TRACK_SAMPLE_ID;
        String query;
        switch (option) {
            case FIND_OPTION_CLOSEST:
                // This query has the same shape as the unflagged closest query, with an added
                // flags filter in each half. The closest option therefore binds seven parameters,
                // and the other options bind three.
                query = "SELECT track_sample_id FROM (" +
                    "SELECT track_sample_id, MAX(timestamp_us) AS result FROM " + FRAME_TABLE + " WHERE track_id = ? AND timestamp_us <= ? AND flags = ? " +
                    "UNION " +
                    "SELECT track_sample_id, MIN(timestamp_us) AS result FROM " + FRAME_TABLE + " WHERE track_id = ? AND timestamp_us >= ? AND flags = ?" +
                ") WHERE result IS NOT NULL ORDER BY ABS(result - ?) LIMIT 1";
                break;
            case FIND_OPTION_NEXT:
                query = "SELECT track_sample_id, MIN(timestamp_us) AS result FROM " + FRAME_TABLE + " WHERE track_id = ? AND timestamp_us >= ? AND flags = ?";
                break;
            case FIND_OPTION_PREVIOUS:
                query = "SELECT track_sample_id, MAX(timestamp_us) AS result FROM " + FRAME_TABLE + " WHERE track_id = ? AND timestamp_us <= ? AND flags = ?";
                break;
            default:
                throw new IllegalArgumentException("invalid option: " + option);
        }
        PreparedStatement statement = this.connection.prepareStatement(query);
        try {
            statement.setInt(1, trackId);
            statement.setLong(2, timestampUs);
            // Parameter 3 is flags in every option. Only the closest query reuses positions 4 to
            // 7.
            statement.setInt(3, flags);
            if (option == FIND_OPTION_CLOSEST) {
                statement.setInt(4, trackId);
                statement.setLong(5, timestampUs);
                statement.setInt(6, flags);
                statement.setLong(7, timestampUs);
            }
            ResultSet res = statement.executeQuery();
            if (res.next()) {
                trackSampleId = res.getLong("track_sample_id");
                if (res.wasNull()) {
                    throw new SampleDoesNotExistException("Did not find a sample with timestamp close to " + timestampUs);
                }
            }
            if (trackSampleId == INVALID_TRACK_SAMPLE_ID) {
                throw new SampleDoesNotExistException("Did not find a sample with timestamp close to " + timestampUs);
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
        return trackSampleId;
    }
    
    /**
     * Prefers the earlier sample and never compares distances. Example: with samples at 1000 and
     * 2000, a query at 1900 returns the id at 1000, while CLOSEST would return the id at 2000. A
     * query at 500 has no earlier sample and falls back to the one at 1000.
     */
    public long findTrackSampleIdByPreviousOrNextTimestamp(int trackId, long timestampUs) throws SampleDoesNotExistException, SQLException {
        long trackSampleId;
        // A missing earlier sample triggers the later-sample lookup. A SQLException from the
        // earlier-sample lookup reaches the caller.
        try {
            trackSampleId = findTrackSampleIdByClosestTimestamp(trackId, timestampUs, FIND_OPTION_PREVIOUS);
        } catch (SampleDoesNotExistException ex) {
            // If no later sample exists either, this second SampleDoesNotExistException reaches
            // the caller.
            trackSampleId = findTrackSampleIdByClosestTimestamp(trackId, timestampUs, FIND_OPTION_NEXT);
        }
        return trackSampleId;
    }
    
    /**
     * Same earlier-then-later fallback as findTrackSampleIdByPreviousOrNextTimestamp, restricted
     * to samples whose flags equal the given value.
     */
    public long findTrackSampleIdByPreviousOrNextTimestampAndFlags(int trackId, long timestampUs, int flags) throws SampleDoesNotExistException, SQLException {
        long trackSampleId;
        try {
            trackSampleId = findTrackSampleIdByClosestTimestampAndFlags(trackId, timestampUs, flags, FIND_OPTION_PREVIOUS);
        } catch (SampleDoesNotExistException ex) {
            trackSampleId = findTrackSampleIdByClosestTimestampAndFlags(trackId, timestampUs, flags, FIND_OPTION_NEXT);
        }
        return trackSampleId;
    }

    public void index() throws SQLException {
        // This statement has no IF NOT EXISTS, so once the index exists, a further call gets the
        // database error as SQLException.
        PreparedStatement statement = this.connection.prepareStatement("CREATE INDEX sample_timestamp ON " + FRAME_TABLE + " (timestamp_us)");
        try {
            statement.executeUpdate();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * If preparation fails, the error is logged. The field then stays null, and later inserts
     * throw that error.
     */
    public void prepareStatements() {
        try {
            // RETURN_GENERATED_KEYS is what lets the insert methods read back the new sample_id
            // through getGeneratedKeys.
            createSamplePreparedStatement = connection.prepareStatement(
                    "INSERT INTO " + FRAME_TABLE + " (track_id, track_sample_id, timestamp_us, flags, bytes) VALUES(?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS);
        } catch (SQLException ex) {
            // Keeps the cause for the insert methods. newInstance itself returns normally even
            // when this fails.
            prepareError = ex;
            Logger.getLogger(SampleDao.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
