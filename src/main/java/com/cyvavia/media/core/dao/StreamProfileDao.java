/*
 * Stores stream profiles in their own table over one JDBC connection; each profile holds a
 * description, a track list, telemetry and camera connection fields, keyed by stream ID. Track
 * lists and telemetry are kept as JSON text, written with toJson and read back with fromJson when
 * rows are mapped to StreamProfile objects. The insert statement is prepared once by
 * prepareStatements, which newInstance calls. A failure there is logged and kept instead of
 * thrown, and is rethrown on the first attempt to create a profile. Other queries prepare a new
 * statement on each call.
 */
package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.ObjectAlreadyExistsException;
import com.cyvavia.media.core.exception.ObjectDoesNotExistException;
import com.cyvavia.media.core.pojo.streamprofile.StreamProfile;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamProfileDao extends Dao {

    protected static final String FRAMETABLE_CSV = "stram_profile_t.csv";
    public static final String FRAME_TABLE = "stream_profile_t";
    private final static Logger logger = Logger.getLogger(StreamProfileDao.class.getName());
    /**
     * Reused for every insert; stays null if preparing it failed.
     */
    protected PreparedStatement createStreamProfilePreparedStatement;
    /**
     * Holds the failure from prepareStatements so that createStreamProfile can rethrow it instead
     * of using a null statement.
     */
    private SQLException prepareError;

    protected StreamProfileDao(Connection con) {
        super(con);
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless. stream_id is an INTEGER PRIMARY KEY with
     * AUTOINCREMENT, the SQLite form, and every other column is required text.
     */
    public static void createStreamProfileTable(Connection con) throws SQLException {
        try (Statement stmt = con.createStatement()) {
            stmt.addBatch("CREATE TABLE IF NOT EXISTS stream_profile_t ("
                    + "stream_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "track_list TEXT NOT NULL, "
                    + "telemetry TEXT NOT NULL,"
                    + "camera_url TEXT NOT NULL,"
                    + "camera_username TEXT NOT NULL,"
                    + "camera_password TEXT NOT NULL"
                    + "); ");
            stmt.executeBatch();
        }
    }

    /**
     * Moves the cursor forward one row and maps it, or returns null when no row is left.
     */
    protected static StreamProfile getNextStreamProfile(ResultSet rs) throws SQLException {
        StreamProfile ret = null;
        if (rs.next()) {
            ret = getStreamProfile(rs);

        }
        return ret;
    }

    /**
     * Maps the current row without moving the cursor; the track list and telemetry columns are
     * parsed from JSON here.
     */
    protected static StreamProfile getStreamProfile(ResultSet rs) throws SQLException {
        // stream_id
        long streamId = rs.getLong("stream_id");
        // description
        String description = rs.getString("description");
        // track_list
        String jsonTracks = rs.getString("track_list");
        TrackList tracks = TrackList.fromJson(jsonTracks);
        // telemetry
        String jsonTelemetry = rs.getString("telemetry");
        Telemetry telemetry = Telemetry.fromJson(jsonTelemetry);
        //camera_url
        String cameraUrl = rs.getString("camera_url");
        //camera_username
        String cameraUsername = rs.getString("camera_username");
        //camera_password
        String cameraPassword = rs.getString("camera_password");
        //create stream profile
        return new StreamProfile(streamId, description, tracks, telemetry, cameraUrl, cameraUsername, cameraPassword);
    }

    /**
     * Maps every remaining row, giving an empty list when there are none.
     */
    protected static List<StreamProfile> getStreamProfiles(ResultSet rs) throws SQLException {
        List<StreamProfile> streamProfiles = new ArrayList<>();
        while (rs.next()) {
            streamProfiles.add(getStreamProfile(rs));
        }
        return streamProfiles;
    }

    /**
     * Does not throw even when preparing the insert fails; that error waits in prepareError until
     * createStreamProfile is called.
     */
    public static StreamProfileDao newInstance(Connection con) {
        StreamProfileDao streamProfileDao = new StreamProfileDao(con);
        streamProfileDao.prepareStatements();
        return streamProfileDao;
    }

    public long countStreamProfiles() throws SQLException {

        long count;
        String sql = "SELECT COUNT(*) AS total FROM " + StreamProfileDao.FRAME_TABLE;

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
     * Uses the lookup's exception as the go-ahead: if a profile with this stream ID is found,
     * ObjectAlreadyExistsException is thrown, and only the ObjectDoesNotExistException path
     * inserts. The caller's stream ID is written explicitly, and the method returns the key the
     * driver reports back, or -1 when it reports none.
     */
    public long createStreamProfile(StreamProfile streamProfile) throws ObjectAlreadyExistsException, SQLException {

        try {

            long streamId = streamProfile.getStreamId();
            findStreamProfileByStreamId(streamId);

            throw new ObjectAlreadyExistsException("StreamProfile with streamID:" + streamId
                    + " already exists in StreamProfileModel.");
        } catch (ObjectDoesNotExistException e) {

            TrackList tracks = streamProfile.getTrackList();
            String jsonTracks = tracks.toJson();

            Telemetry telemetry = streamProfile.getTelemetry();
            String jsonTelemetry = telemetry.toJson();

            // Rethrows the saved preparation failure before any value is bound.
            if (createStreamProfilePreparedStatement == null && prepareError != null) {
                throw prepareError;
            }

            int index = 1;
            // The seven bindings follow the column order of the INSERT prepared in
            // prepareStatements.
            createStreamProfilePreparedStatement.setLong(index++, streamProfile.getStreamId());
            createStreamProfilePreparedStatement.setString(index++, streamProfile.getDescription());
            createStreamProfilePreparedStatement.setString(index++, jsonTracks);
            createStreamProfilePreparedStatement.setString(index++, jsonTelemetry);
            createStreamProfilePreparedStatement.setString(index++, streamProfile.getCameraUrl());
            createStreamProfilePreparedStatement.setString(index++, streamProfile.getCameraUsername());
            createStreamProfilePreparedStatement.setString(index, streamProfile.getCameraPassword());

            createStreamProfilePreparedStatement.executeUpdate();
            ResultSet rs = createStreamProfilePreparedStatement.getGeneratedKeys();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1L;
            }

        }
    }

    /**
     * Returns false when the table was already empty.
     */
    public boolean deleteAllStreamProfiles() throws SQLException {
        boolean result = true;
        String sql = "DELETE FROM " + StreamProfileDao.FRAME_TABLE + ";";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {

            int delCount = ps.executeUpdate();
            if (delCount == 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns false when no profile had this stream ID.
     */
    public boolean deleteStreamProfile(long streamId) throws SQLException {
        boolean result = true;
        String sql = "DELETE FROM " + StreamProfileDao.FRAME_TABLE + " WHERE stream_id = ?;";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, streamId);

            int delCount = ps.executeUpdate();
            if (delCount == 0) {
                result = false;
            }
        }
        return result;
    }

    public List<StreamProfile> findAllStreamProfiles() throws SQLException {

        List<StreamProfile> streamProfiles = new ArrayList<>();
        String sql = "SELECT * FROM " + StreamProfileDao.FRAME_TABLE + ";";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ResultSet rs = ps.executeQuery();
            // Maps each row with the same column reads and JSON parsing as getStreamProfile.
            while (rs.next()) {

                // stream_id
                long streamId = rs.getLong("stream_id");
                // description
                String description = rs.getString("description");
                // track_list
                String jsonTracks = rs.getString("track_list");
                TrackList tracks = TrackList.fromJson(jsonTracks);
                // telemetry
                String jsonTelemetry = rs.getString("telemetry");
                Telemetry telemetry = Telemetry.fromJson(jsonTelemetry);
                //camera_url
                String cameraUrl = rs.getString("camera_url");
                //camera_username
                String cameraUsername = rs.getString("camera_username");
                //camera_password
                String cameraPassword = rs.getString("camera_password");
                //create stream profile
                StreamProfile streamProfile = new StreamProfile(streamId, description, tracks, telemetry, cameraUrl, cameraUsername, cameraPassword);
                
                streamProfiles.add(streamProfile);
            }
        }
        return streamProfiles;
    }

    /**
     * Throws instead of returning null; createStreamProfile relies on this to decide whether to
     * insert.
     */
    public StreamProfile findStreamProfileByStreamId(long streamId) throws ObjectDoesNotExistException, SQLException {

        StreamProfile ret = null;
        String sql = "SELECT * FROM " + StreamProfileDao.FRAME_TABLE + " WHERE stream_id = ?;";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setLong(1, streamId);

            ResultSet rs = ps.executeQuery();
            ret = getNextStreamProfile(rs);

            if (ret == null) {
                throw new ObjectDoesNotExistException("Did not find StreamProfile with streamId: " + streamId);
            }
        }
        return ret;
    }

    /**
     * Catches the SQLException and stores it instead of letting it propagate, so newInstance
     * declares no checked exception.
     */
    public void prepareStatements() {
        try {
            createStreamProfilePreparedStatement = connection.prepareStatement(
                    "INSERT INTO " + FRAME_TABLE
                    + " (stream_id, description, track_list, telemetry, camera_url, camera_username, camera_password) VALUES(?,?,?,?,?,?,?)",
                    Statement.RETURN_GENERATED_KEYS);

        } catch (SQLException ex) {
            prepareError = ex;
            Logger.getLogger(SampleDao.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

}
