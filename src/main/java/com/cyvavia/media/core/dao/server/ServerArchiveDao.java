/*
 * Creates the archive_t table and inserts Archive rows whose ids the database assigns, returning
 * each row as an Archive. Rows come either from createArchive directly or from an archive_t.csv
 * file. That file is read from the classpath or from a given directory, and insertArchiveTableCsv
 * parses it line by line and passes each row to createArchive.
 */
package com.cyvavia.media.core.dao.server;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.dao.ArchiveDao;
import com.cyvavia.media.core.dao.GroupDao;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.track.TrackList;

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

public class ServerArchiveDao extends ArchiveDao {

    private static final Logger logger = Logger.getLogger(ServerArchiveDao.class.getName());

    protected ServerArchiveDao(Connection connection) {
        super(connection);
    }

    /**
     * archive_id uses AUTOINCREMENT, so callers never supply it; createArchive reads it back as a
     * generated key.
     */
    public static void createArchiveTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS archive_t "
                    + "(archive_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            + "stream_id INTEGER NOT NULL, "
                            + "description TEXT NOT NULL,"
                            + "platform_type TEXT NOT NULL,"
                            + "track_list TEXT NOT NULL,"
                            + "start_time INTEGER NOT NULL,"
                            + "end_time INTEGER NOT NULL,"
                            + "retention_time INTEGER NOT NULL"
                    + ");");
        }
    }

    private void insertArchiveTableCsv(BufferedReader reader) throws IOException, SQLException {
        String line;
        // Group 4 may contain commas, as in a JSON track list, because the other groups cannot:
        // groups 5 to 7 take the last three fields and groups 1 to 3 the first three. For
        // 5,desc,,{"a":1,"b":2},100,200,300 the stream id is 5, the track list is {"a":1,"b":2}
        // and the times are 100, 200 and 300.
        Pattern pattern = Pattern.compile("^([^,]+),([^,]*),([^,]*),(.*),([^,]+),([^,]+),([^,]+)$");
        try {
        while ((line = reader.readLine()) != null) {
            Matcher matcher = pattern.matcher(line);
            // Lines that don't match are logged and skipped. A non-numeric id or time throws
            // NumberFormatException and ends the import, with the reader still closed by the
            // finally block.
            if (matcher.find() && matcher.groupCount() == 7) {
                String streamId = matcher.group(1);
                String description = matcher.group(2);
                // Every imported row is stored with platform type UNDEFINED.
                PlatformType platformType = PlatformType.UNDEFINED;
                String trackList = matcher.group(4);
                long startTime = Long.parseLong(matcher.group(5));
                long endTime = Long.parseLong(matcher.group(6));
                long retentionTime = Long.parseLong(matcher.group(7));
                createArchive(Long.parseLong(streamId), description, platformType, TrackList.fromJson(trackList), startTime, endTime, retentionTime);
                logger.fine("Imported Archive: " + line);
            } else {
                logger.fine("Unknown archive: " + line);
            }
        }
        } finally {
            reader.close();
        }
    }

    /**
     * The constructor is protected, so instances come from here with the base statements already
     * prepared.
     */
    public static ServerArchiveDao newInstance(Connection connection) throws SQLException {
        ServerArchiveDao dao = new ServerArchiveDao(connection);
        dao.prepareStatements();
        return dao;
    }

    /**
     * Returns an Archive built from the arguments plus the generated archive_id; an insert that
     * returns no key is reported as an SQLException.
     */
    public Archive createArchive(long streamId, String description, PlatformType platformType, TrackList trackList, long startTime, long endTime, long retentionTime)
            throws SQLException {
        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO archive_t "
                + "(stream_id, description, platform_type, track_list, start_time, end_time, retention_time) "
                + "VALUES(?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setLong(1, streamId);
            preparedStatement.setString(2, description);
            preparedStatement.setString(3, platformType.toString());
            preparedStatement.setString(4, trackList.toJson());
            preparedStatement.setLong(5, startTime);
            preparedStatement.setLong(6, endTime);
            preparedStatement.setLong(7, retentionTime);
            preparedStatement.executeUpdate();
            logger.fine(preparedStatement.toString());
            try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return new Archive(generatedKeys.getLong(1), streamId, description, platformType, trackList, startTime, endTime, retentionTime);
                } else {
                    throw new SQLException("Creating Archive failed, no ID obtained.");
                }
            }
        }
    }

    public void importArchiveTable() throws IOException, SQLException {
        logger.fine("Importing archive_t.csv");
        // The resource name is resolved relative to GroupDao's package, because GroupDao.class
        // performs the lookup.
        insertArchiveTableCsv(new BufferedReader(new InputStreamReader(GroupDao.class.getResourceAsStream("archive_t.csv"))));
    }

    public void importArchiveTable(File path) throws IOException, SQLException {
        logger.fine("Importing archive_t.csv");
        // Reads archive_t.csv inside the given directory.
        insertArchiveTableCsv(new BufferedReader(new FileReader(new File(path, "archive_t.csv"))));
    }

    /**
     * Adds no statements of its own, so only the base-class statements are prepared.
     */
    @Override
    protected void prepareStatements() throws SQLException {
        super.prepareStatements();
    }
}
