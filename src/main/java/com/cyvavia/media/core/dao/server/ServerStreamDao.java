/*
 * Stores and updates stream records in the stream_t table through the connection inherited from
 * StreamDao. createStreamTable must have run on the connection before the instance methods are
 * used, and instances are obtained through newInstance. CSV import reads a producer id and
 * description from each line and passes them to createStream, which stores an inactive stream with
 * an empty track list and freshly built telemetry. endStreams switches every LIVE row to INACTIVE.
 */
package com.cyvavia.media.core.dao.server;

import com.cyvavia.media.core.dao.StreamDao;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;
import com.cyvavia.media.util.telemetry.TelemetryBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerStreamDao extends StreamDao {

    private static final Logger logger = Logger.getLogger(ServerStreamDao.class.getName());

    protected ServerStreamDao(Connection connection) {
        super(connection);
    }

    /**
     * IF NOT EXISTS makes this safe to call repeatedly. Status, track list and telemetry are all
     * text columns, so createStream writes them as a string and as JSON.
     */
    public static void createStreamTable(Connection connection) throws SQLException {
        try (Statement createStreamTable = connection.createStatement()) {
            createStreamTable.execute("CREATE TABLE IF NOT EXISTS stream_t ("
                    + "stream_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "producer_id INTEGER NOT NULL, "
                    + "description TEXT NOT NULL, "
                    + "status TEXT NOT NULL, "
                    + "track_list TEXT NOT NULL, "
                    + "telemetry TEXT NOT NULL);");
        }
    }

    /**
     * Get an instance of this DAO
     *
     * @param connection database connection
     * @return an instance of this DAO
     * @throws SQLException
     */
    public static ServerStreamDao newInstance(Connection connection) throws SQLException {
        // prepareStatements runs right after construction, so the inherited statements are ready
        // before the DAO is returned.
        ServerStreamDao dao = new ServerStreamDao(connection);
        dao.prepareStatements();
        return dao;
    }

    /**
     * Create a new stream and store it in the database
     *
     * @param producerId
     * @param description
     * @param status
     * @param trackList
     * @param telemetry
     * @return the created stream
     * @throws SQLException
     */
    public Stream createStream(long producerId, String description, StreamStatus status,
            TrackList trackList, Telemetry telemetry)
            throws SQLException {
        // RETURN_GENERATED_KEYS lets the AUTOINCREMENT stream_id be read back. The returned Stream
        // is built from the arguments plus that key rather than by re-reading the row.
        try (PreparedStatement createStream = connection.prepareStatement("INSERT INTO stream_t "
                + "(producer_id, description, status, track_list, telemetry) VALUES(?,?,?,?,?)",
                PreparedStatement.RETURN_GENERATED_KEYS)) {
            createStream.setLong(1, producerId);
            createStream.setString(2, description);
            createStream.setString(3, status.toString());
            createStream.setString(4, trackList.toJson());
            createStream.setString(5, telemetry.toJson());
            createStream.executeUpdate();
            logger.fine(createStream.toString());
            // The insert has already run here, but if no key row comes back the caller gets an
            // SQLException instead of a Stream without an id.
            try (ResultSet keys = createStream.getGeneratedKeys()) {
                if (keys.next()) {
                    return new Stream(keys.getLong(1), producerId, description, status, trackList, telemetry);
                } else {
                    throw new SQLException("Creating stream failed, no ID obtained.");
                }
            }
        }
    }

    /**
     * Set all live streams inactive
     *
     * @throws SQLException
     */
    public void endStreams() throws SQLException {
        int rows;
        // Only rows whose status is currently LIVE change, and rows receives the count of rows
        // actually switched.
        try (PreparedStatement logoutStatement = connection.prepareStatement("UPDATE stream_t SET status = ? WHERE status = ?")) {
            logoutStatement.setString(1, StreamStatus.INACTIVE.toString());
            logoutStatement.setString(2, StreamStatus.LIVE.toString());
            rows = logoutStatement.executeUpdate();
            logger.fine(logoutStatement.toString());
        }
        logger.fine(rows + " users set offline");
    }

    public void importStreamTable() throws IOException, SQLException {
        logger.fine("Importing stream_t.csv");
        // The name is resolved relative to StreamDao's package on the classpath. A missing
        // resource yields null, which the InputStreamReader constructor rejects with a
        // NullPointerException.
        insertStreamCsv(new BufferedReader(new InputStreamReader(
                StreamDao.class.getResourceAsStream("stream_t.csv"))));
    }

    public void importStreamTable(File createdDirectory)
            throws IOException, SQLException {
        logger.fine("Importing stream_t.csv");
        // The file must sit directly inside the given directory. If it is missing,
        // FileNotFoundException is thrown before any row is inserted.
        insertStreamCsv(new BufferedReader(new FileReader(new File(createdDirectory, "stream_t.csv"))));
    }

    public void insertStreamCsv(BufferedReader csvReader) throws IOException, SQLException {
        String line;
        // Each line holds two comma-separated fields. For example, '42,  Evening show' gives
        // producer '42' and description 'Evening show', because the \s* after the comma absorbs
        // the spaces. find() takes only the first match, so any third field is dropped.
        Pattern pattern = Pattern.compile("([^,]+),\\s*([^,]+)");
        Matcher matcher;
        String producerId;
        String description;
        try {
        while ((line = csvReader.readLine()) != null) {
            matcher = pattern.matcher(line);
            if (matcher.find() && matcher.groupCount() == 2) {
                producerId = matcher.group(1);
                description = matcher.group(2);
                // The producer id is trimmed before parsing. A non-numeric id throws
                // NumberFormatException, which ends the import while earlier rows stay stored.
                createStream(Long.parseLong(producerId.trim()), description, StreamStatus.INACTIVE, new TrackList(), new TelemetryBuilder().build());
                logger.fine("Imported user: " + line);
            } else {
                logger.fine("Unknown user: " + line);
            }
        }
        } finally {
            // The caller's reader is closed here even when a row fails partway through.
            csvReader.close();
        }
    }

    @Override
    protected void prepareStatements() throws SQLException {
        super.prepareStatements();
    }
}
