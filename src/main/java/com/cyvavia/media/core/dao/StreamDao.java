/*
 * Reads, counts, updates and deletes rows of the stream table over one JDBC connection, turning
 * rows into Stream objects through row-mapping helpers inherited from Dao. Most queries prepare a
 * new statement on each call, but the lookup by stream ID reuses one statement set up by
 * prepareStatements, so instances should come from newInstance, which prepares it before
 * returning. Mime-type filters are applied in Java: those methods read rows and parse each track
 * list's JSON. Lookups by producer check the user through UserDao first, and deletion first clears
 * the stream's consumer and group links through their own DAOs.
 */
package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.stream.StreamUpdate;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class StreamDao extends Dao {

    public static final String STREAM_TABLE = "stream_t";
    protected static final String STREAM_TABLE_CSV = "stream_t.csv";
    private final static Logger logger = Logger.getLogger(StreamDao.class.getName());
    protected final String findStreamByStreamIdSql = "SELECT * FROM " + STREAM_TABLE
            + " WHERE stream_id = ?";
    /**
     * Shared by every findStreamByStreamId call and null until prepareStatements runs, so a
     * StreamDao built with the constructor alone has no statement for lookups by ID.
     */
    protected PreparedStatement findStreamByStreamIdPreparedStatement = null;
    protected StreamDao(Connection con) {
        super(con);
    }

    /**
     * Builds an UPDATE that sets only the columns whose StreamUpdate value is non-null, in the
     * fixed order producer, description, status, track list, telemetry, and ends with the
     * stream_id placeholder. setUpdateStatement binds values in that same order, so the two
     * methods must change together. For an update carrying only description and status,
     * description takes placeholder 1, status takes 2 and stream_id takes 3.
     */
    protected String buildUpdateStatement(StreamUpdate su) {
        // Set to true once any SET clause has been written, passed to appendComma before each
        // later clause, and checked at the end to see whether anything is set.
        boolean comma = false;
        Long producerId = su.getProducerId();
        String sql = "UPDATE " + STREAM_TABLE + " SET ";
        if (producerId != null) {
            sql += " producer_id = ?";
            comma = true;
        }
        String description = su.getDescription();
        if (description != null) {
            sql += appendComma(comma) + " description = ?";
            comma = true;
        }
        StreamStatus status = su.getStatus();
        if (status != null) {
            sql += appendComma(comma) + " status = ?";
            comma = true;
        }
        TrackList trackList = su.getTrackList();
        if (trackList != null) {
            sql += appendComma(comma) + " track_list = ?";
            comma = true;
        }
        Telemetry telemetry = su.getTelemetry();
        if (telemetry != null) {
            sql += appendComma(comma) + " telemetry = ?";
            comma = true;
        }
        sql += " WHERE stream_id = ?";
        // No column to update means there is no statement to run
        return comma ? sql : null;
    }

    /**
     * COUNT(*) over the whole table; if no result row comes back the count is 0.
     */
    public long countStreams() throws SQLException {
        long count;
        String sql = "SELECT COUNT(*) AS total FROM " + StreamDao.STREAM_TABLE;

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getLong("total");
            } else {
                count = 0L;
            }
        }
        return count;
    }

    /**
     * Counts streams, not tracks: each row whose parsed track list has at least one track of the
     * given mime type adds 1, so a stream with three matching tracks counts once. An empty
     * track_list string is read as an empty list and never matches.
     */
    public long countStreamsByMimeType(String streamMimeType) throws SQLException {
        long count = 0L;
        String sql = "SELECT track_list FROM " + StreamDao.STREAM_TABLE;

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                TrackList trackList;
                String jsonTracks = rs.getString("track_list");
                if (jsonTracks.isEmpty()) {
                    trackList = new TrackList();
                } else {
                    trackList = TrackList.fromJson(jsonTracks);
                }
                int tracks = trackList.countTracksByMimeType(streamMimeType);
                if (tracks > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Checks that the producer exists first, so an unknown producer raises
     * UserDoesNotExistException instead of giving a count of 0.
     */
    public long countStreamsByProducerId(long producerId) throws UserDoesNotExistException, SQLException {
        verifyIsUser(producerId);
        long count;
        String sql = "SELECT COUNT(*) FROM " + STREAM_TABLE + " WHERE producer_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, producerId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getLong(1);
            } else {
                count = 0L;
            }
        }
        return count;
    }

    public long countStreamsByStreamStatus(StreamStatus status) throws SQLException {
        long count;
        String sql = "SELECT COUNT(*) FROM " + STREAM_TABLE + " WHERE status = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Status is stored and compared as its toString form, the same form setUpdateStatement
            // writes.
            ps.setString(1, status.toString());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                count = rs.getLong(1);
            } else {
                count = 0L;
            }
        }
        return count;
    }
    
    /**
     * Narrows by status in SQL, then applies the mime-type test in Java the same way as
     * countStreamsByMimeType.
     */
    public long countStreamsByStreamStatusAndMimeType(StreamStatus status, String mimeType) throws SQLException {
        long count = 0L;
        String sql = "SELECT * FROM stream_t WHERE status = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, status.toString());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                TrackList trackList;
                String jsonTracks = rs.getString("track_list");
                if (jsonTracks.isEmpty()) {
                    trackList = new TrackList();
                } else {
                    trackList = TrackList.fromJson(jsonTracks);
                }
                int tracks = trackList.countTracksByMimeType(mimeType);
                if (tracks > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Removes the stream's consumer links and group memberships before deleting the stream row
     * itself. Returns false only when the DELETE affected no row.
     */
    public boolean deleteStream(long streamId) throws StreamDoesNotExistException, SQLException {
        StreamConsumerDao streamConsumerDao = new StreamConsumerDao(connection);
        streamConsumerDao.removeConsumersFromStream(streamId);
        GroupStreamDao groupStreamDao = new GroupStreamDao(connection);
        groupStreamDao.removeStreamFromGroups(streamId);
        boolean result = true;
        int delCount = 0;
        String sql = "DELETE FROM " + STREAM_TABLE + " WHERE stream_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, streamId);
            delCount = ps.executeUpdate();
        }
        if (delCount == 0) {
            result = false;
        }
        return result;
    }

    /**
     * Removes the stream table together with all of its rows.
     */
    public void dropStreamTable() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE " + STREAM_TABLE + ";");
        }
    }

    public List<Stream> findAllStreams() throws SQLException {
        List<Stream> ret = null;
        String sql = "SELECT * FROM " + STREAM_TABLE + ";";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            ret = getNextStreams(rs);
        }
        return ret;
    }

    /**
     * Returns the row at a zero-based offset, so index 0 gives the first row returned, or whatever
     * getNextStream yields once the offset is past the end. The query has no ORDER BY, so the
     * database decides which row sits at a given offset.
     */
    public Stream findStreamByIndex(long index) throws SQLException {
        Stream ret = null;
        String sql = "SELECT * FROM " + STREAM_TABLE + " LIMIT 1 OFFSET " + Long.toString(index);
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            ret = getNextStream(rs);
        }
        return ret;
    }

    /**
     * Uses the shared statement from prepareStatements. A null from getNextStream is taken to mean
     * no such stream and becomes StreamDoesNotExistException, so this method never returns null.
     */
    public Stream findStreamByStreamId(long streamId) throws StreamDoesNotExistException, SQLException {
        Stream ret;
        findStreamByStreamIdPreparedStatement.setLong(1, streamId);
        ResultSet rs = findStreamByStreamIdPreparedStatement.executeQuery();
        ret = getNextStream(rs);
        if (ret == null) {
            throw new StreamDoesNotExistException("Did not find stream with ID: " + streamId);
        }
        return ret;
    }

    /**
     * Scans the whole table and maps a row with getStream only when its track list holds at least
     * one track of the given mime type. The result is an empty list, not null, when nothing
     * matches.
     */
    public List<Stream> findStreamsByMimeType(String streamMimeType) throws SQLException {
        List<Stream> streams = new ArrayList<>();
        String sql = "SELECT * FROM " + STREAM_TABLE;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                TrackList trackList;
                String jsonTracks = rs.getString("track_list");
                if (jsonTracks.isEmpty()) {
                    trackList = new TrackList();
                } else {
                    trackList = TrackList.fromJson(jsonTracks);
                }
                int tracks = trackList.countTracksByMimeType(streamMimeType);
                if (tracks > 0) {
                    streams.add(getStream(rs));
                }
            }
        }
        return streams;
    }

    public List<Stream> findStreamsByProducerId(long producerId) throws UserDoesNotExistException, SQLException {
        // The user check runs before any query, so an unknown producer throws even though the
        // query would simply return no rows.
        verifyIsUser(producerId);
        List<Stream> ret;
        String sql = "SELECT * FROM " + STREAM_TABLE + " WHERE producer_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, producerId);
            ResultSet rs = ps.executeQuery();
            ret = getNextStreams(rs);
        }
        return ret;
    }

    public List<Stream> findStreamsByProducerIdAndStatus(long producerId, StreamStatus streamStatus) throws UserDoesNotExistException, SQLException {
        verifyIsUser(producerId);
        List<Stream> ret;
        String sql = "SELECT * FROM " + STREAM_TABLE + " WHERE producer_id = ? AND status = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, producerId);
            // The status is bound as its toString text, matching the form in which it is stored.
            ps.setString(2, streamStatus.toString());
            ResultSet rs = ps.executeQuery();
            ret = getNextStreams(rs);
        }
        return ret;
    }

    public List<Stream> findStreamsByStreamStatus(StreamStatus status) throws SQLException {
        List<Stream> ret;
        String sql = "SELECT * FROM " + STREAM_TABLE + " WHERE status = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, status.toString());
            ResultSet rs = ps.executeQuery();
            ret = getNextStreams(rs);
        }
        return ret;
    }

    /**
     * True when at least one row has this ID; selecting a constant means no column data is read.
     */
    public boolean isStream(long streamId) throws SQLException {
        boolean result;
        String sql = "SELECT 1 FROM " + STREAM_TABLE + " WHERE stream_id = ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, streamId);
            ResultSet rs = ps.executeQuery();
            result = rs.next();
        }
        return result;
    }

    /**
     * Must run before findStreamByStreamId is used; newInstance calls it.
     */
    protected void prepareStatements() throws SQLException {
        findStreamByStreamIdPreparedStatement
                = connection.prepareStatement(findStreamByStreamIdSql);
    }

    /**
     * Binds values in exactly the order in which buildUpdateStatement writes placeholders,
     * skipping null fields, then binds streamId at the position left after the post-increments.
     * Track list and telemetry are stored as their JSON text.
     */
    protected void setUpdateStatement(PreparedStatement ps, long streamId, StreamUpdate su) throws SQLException {
        int index = 1;
        Long producerId = su.getProducerId();
        if (producerId != null) {
            ps.setLong(index++, producerId);
        }
        String description = su.getDescription();
        if (description != null) {
            ps.setString(index++, description);
        }
        StreamStatus status = su.getStatus();
        if (status != null) {
            ps.setString(index++, status.toString());
        }
        TrackList trackList = su.getTrackList();
        if (trackList != null) {
            ps.setString(index++, trackList.toJson());
        }
        Telemetry telemetry = su.getTelemetry();
        if (telemetry != null) {
            ps.setString(index++, telemetry.toJson());
        }
        ps.setLong(index, streamId);
    }

    /**
     * When the update sets nothing, no UPDATE runs and the current stream is returned, which
     * throws if the ID is unknown. Otherwise it returns the stream re-read after the change, or
     * null when no row had that ID.
     */
    public Stream updateStream(long streamId, StreamUpdate su) throws StreamDoesNotExistException, SQLException {
        Stream ret;
        String sql = buildUpdateStatement(su);
        if (sql == null) {
            return findStreamByStreamId(streamId);
        }
        int updCount = 0;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            setUpdateStatement(ps, streamId, su);
            updCount = ps.executeUpdate();
        }
        if (updCount != 0) {
            ret = findStreamByStreamId(streamId);
        } else {
            ret = null;
        }
        return ret;
    }

    /**
     * Throws instead of returning a flag, for callers that need the stream to exist before they
     * continue.
     */
    public void verifyIsStream(long streamId) throws StreamDoesNotExistException, SQLException {
        if (!isStream(streamId)) {
            throw new StreamDoesNotExistException("Stream with id: " + streamId + " does not exist.");
        }
    }

    /**
     * Hands the producer check to a new UserDao that shares this connection.
     */
    protected void verifyIsUser(long producerId) throws UserDoesNotExistException, SQLException {
        UserDao userDao = new UserDao(connection);
        userDao.verifyIsUser(producerId);
    }

    /**
     * Preferred way to build a StreamDao: it prepares the shared lookup statement, so a failure to
     * prepare surfaces here as SQLException.
     */
    public static StreamDao newInstance(Connection con) throws SQLException {
        StreamDao streamDao = new StreamDao(con);
        streamDao.prepareStatements();
        return streamDao;
    }
}
