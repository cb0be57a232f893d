package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.archive.ArchiveUpdate;
import com.cyvavia.media.core.track.TrackList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

/**
 * The ArchiveDao class represents a data access object for the Archive table.
 * 
 */
public class ArchiveDao extends Dao {
    /**
     * The name of the table in the database.
     */
    public static final String ARCHIVE_TABLE = "archive_t";

    /**
     * This CSV file contains data that will be imported into the Archive table.
     */
    protected static final String ARCHIVE_TABLE_CSV = "archive_t.csv";

    private static final Logger logger = Logger.getLogger(ArchiveDao.class.getName());

    protected final String findArchiveByArchiveIdSql = "SELECT * FROM " + ARCHIVE_TABLE + " WHERE archive_id = ?";

    protected PreparedStatement findArchiveByArchiveIdPreparedStatement;

    /**
     * Create an ArchiveDao to be used for accessing an Archive table in the database.
     * 
     * @param connection to the database.
     */
    protected ArchiveDao(Connection connection) {
        super(connection);

        // This stays null until prepareStatements runs, which newInstance does.
        findArchiveByArchiveIdPreparedStatement = null;
    }

    /**
     * Create an instance of the archive table's data access object.
     * 
     * @param connection to the database.
     * @throws SQLException if the table's prepared statements cannot be be created.
     */
    public static ArchiveDao newInstance(Connection connection) throws SQLException {
        final ArchiveDao archiveDao = new ArchiveDao(connection);
        // return the archive table with prepared statements
        archiveDao.prepareStatements();
        return archiveDao;
    }

    // Table Management

    /**
     * Builds the SQL statement for modifying an archive where each column set that was
     * non-null
     * 
     * @param archiveUpdate contain the columns to be modified
     * @return the SQL statement; null if there is nothing to update
     */
    protected String buildUpdateStatement(ArchiveUpdate archiveUpdate) {
        final TrackList track_list = archiveUpdate.getTrackList();

        // Columns are appended in a fixed order: track_list, description, start_time, end_time,
        // retention_time. setUpdateStatement binds values in the same order, so the two methods
        // must change together.
        String sql = "UPDATE " + ARCHIVE_TABLE + " SET ";
        boolean isEmpty = true;

        if (track_list != null) {
            sql += " track_list = ?";
            isEmpty = false;
        }
        if (archiveUpdate.getDescription() != null) {
            sql += appendComma(!isEmpty);
            sql += " description = ?";
            isEmpty = false;
        }
        if (archiveUpdate.getStartTime() != null) {
            sql += appendComma(!isEmpty);
            sql += " start_time = ?";
            isEmpty = false;
        }
        if (archiveUpdate.getEndTime() != null) {
            sql += appendComma(!isEmpty);
            sql += " end_time = ?";
            isEmpty = false;
        }
        if (archiveUpdate.getRetentionTime() != null) {
            sql += appendComma(!isEmpty);
            sql += " retention_time = ?";
            isEmpty = false;
        }
        // The archive id is always the last parameter, after however many SET columns were added.
        sql += " WHERE archive_id = ?";

        // Did we just have an empty update?
        if (isEmpty) {
            // With no field set the SET clause would be empty, so null is returned to signal that
            // there is nothing to update.
            sql = null;
        }

        return sql;
    }

    // CRUD

    /**
     * Get the number of archive table rows.
     * 
     * @return the number of archives
     * @throws SQLException if a database error occurs.
     */
    public long countArchives() throws SQLException {
        final String sql = "SELECT COUNT(*) AS total FROM " + ARCHIVE_TABLE;

        long tracks = 0;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The result set closes with its statement at the end of the try block.
            ResultSet resultSet = statement.executeQuery();
            // get the result set
            if (resultSet.next()) {
                // get the total number of archives
                tracks = resultSet.getLong("total");
            }
        }

        return tracks;
    }

    /**
     * Get the number of archives associated with a stream.
     * 
     * @param streamId - the stream ID whose archives are to be counted.
     * @return the number of archives
     * @throws UserDoesNotExistException if the user does not exist.
     * @throws SQLException if a database error occurs.
     */
    public long countArchivesByStreamId(long streamId) throws UserDoesNotExistException, SQLException {
        // Only the user check runs before the count, and an unknown id throws before any query.
        verifyIsUser(streamId);

        final String sql = "SELECT COUNT(*) FROM " + ARCHIVE_TABLE + " WHERE stream_id = ?";

        long archiveCount = 0;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, streamId);

            ResultSet result = statement.executeQuery();
            // COUNT(*) returns one row even when no archive matches, giving 0.
            if (result.next()) {
                // read the archive count
                archiveCount = result.getLong(1);
            }
        }

        return archiveCount;
    }

    /**
     * Delete an archive from the database.
     * 
     * @param archiveId the unique numeric identifier for the archive to be deleted
     * @throws ArchiveDoesNotExistException if the archive does not exist
     * @throws SQLException if something does not work.
     */
    public boolean deleteArchive(long archiveId) throws ArchiveDoesNotExistException, SQLException {
        // Delete the group archive references
        final GroupArchiveDao groupArchiveDao = new GroupArchiveDao(connection);
        // Group references to the archive are removed before the archive row itself. This happens
        // even when no archive row matches the id.
        groupArchiveDao.removeArchiveFromGroups(archiveId);

        final String sql = "DELETE FROM " + ARCHIVE_TABLE + " WHERE archive_id = ?";

        boolean status = true;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, archiveId);

            final int rowsUpdated = statement.executeUpdate();

            // When no row matches, the result is false rather than ArchiveDoesNotExistException.
            if (rowsUpdated == 0) {
                status = false;
            }
        }

        return status;
    }

    /**
     * Drop the archive table.
     * 
     * @throws SQLException if a database error occurs.
     */
    public void dropArchiveTable() throws SQLException {
        final String sql = "DROP TABLE " + ARCHIVE_TABLE + ";";

        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Find all archives in the archive table
     * Note that there is no filter or sort.
     * 
     * @return the retrieved archives
     * @throws SQLException if a database error occurs.
     */
    public List<Archive> findAllArchives() throws SQLException {
        // Returns every row in database order, all loaded into one list.
        final String sql = "SELECT * FROM " + ARCHIVE_TABLE + ";";

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // execute the query
            return getNextArchives(statement.executeQuery());
        }
    }

    /**
     * Find the archive by the archive id.
     * 
     * @param archiveId the unique id of the archive to be found
     * @return the retrieved archive
     * @throws ArchiveDoesNotExistException if the archive does not exist.
     * @throws SQLException if a database error occurs.
     */
    public Archive findArchiveByArchiveId(long archiveId) throws ArchiveDoesNotExistException, SQLException {
        // set the archive id in the prepared statement
        findArchiveByArchiveIdPreparedStatement.setLong(1, archiveId);

        // execute the query and get the next result from it
        final Archive archive = getNextArchive(findArchiveByArchiveIdPreparedStatement.executeQuery());
        // A missing id throws here instead of returning null, unlike findArchiveByIndex.
        if (archive != null) {
            return archive;
        } else {
            throw new ArchiveDoesNotExistException("Did not find archive with ID: " + archiveId);
        }
    }

    /**
     * Find the archive by the archive offset.
     * 
     * @param archiveOffset the offset from the beginning.
     * @return the retrieved archive; null if it does not exist
     * @throws SQLException if a database error occurs.
     */
    public Archive findArchiveByIndex(long archiveOffset) throws SQLException {
        // The offset is written into the SQL text rather than bound. With no ORDER BY, the row at
        // a given offset is up to the database, and an offset past the last row gives null.
        final String sql = "SELECT * FROM " + ARCHIVE_TABLE + " LIMIT 1 OFFSET " + Long.toString(archiveOffset);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // execute the query
            return getNextArchive(statement.executeQuery());
        }
    }

    /**
     * Find archives associated with a stream.
     * 
     * @param streamId - the stream ID whose archives are to be retrieved.
     * @return the archives
     * @throws UserDoesNotExistException if the stream does not exist.
     * @throws SQLException if a database error occurs.
     */
    public List<Archive> findArchivesByStreamId(long streamId) throws UserDoesNotExistException, SQLException {
        // The stream id is checked through StreamDao first, so an unknown id throws
        // UserDoesNotExistException instead of returning an empty list.
        verifyIsStream(streamId);

        final String sql = "SELECT * FROM " + ARCHIVE_TABLE + " WHERE stream_id = ?";

        List<Archive> archives;

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, streamId);

            archives = getNextArchives(statement.executeQuery());
        }

        return archives;
    }

    /**
     * Is the archive in our archive table?
     * 
     * @param archiveId the unique id of the archive to be found
     * @return true if the archive exists; false otherwise
     * @throws SQLException if a database error occurs.
     */
    public boolean isArchive(long archiveId) throws SQLException {
        // This selects a constant, so the archive exists exactly when any row comes back.
        final String sql = "SELECT 1 FROM " + ARCHIVE_TABLE + " WHERE archive_id = ?";

        boolean exists = false;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // set the archive id in the prepared statement
            statement.setLong(1, archiveId);

            // execute the query
            exists = statement.executeQuery().next();
        }

        return exists;
    }

    public boolean isStreamArchiving(long streamId) throws SQLException {
        final String sql = "SELECT COUNT(*) FROM " + ARCHIVE_TABLE + " WHERE stream_id = ? AND end_time = ?";

        boolean isArchiving = false;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, streamId);
            // an archive still being recorded has an end time of -1
            statement.setLong(2, -1L);
            ResultSet resultSet = statement.executeQuery();
            // COUNT(*) always yields one row, so the result is true only when at least one archive
            // of this stream is still open. An unknown stream id gives false, since nothing checks
            // it.
            if (resultSet.next() && (resultSet.getLong(1) > 0)) {
                isArchiving = true;
            }
        }
        return isArchiving;
    }

    @Override
    protected void prepareStatements() throws SQLException {
        // findArchiveByArchiveId depends on this statement. The constructor leaves it null, so
        // instances must come from newInstance. Nothing in this class closes it.
        findArchiveByArchiveIdPreparedStatement = connection.prepareStatement(findArchiveByArchiveIdSql);
    }

    protected void setUpdateStatement(PreparedStatement statement, long archiveId, ArchiveUpdate archiveUpdate) throws SQLException {
        final TrackList track_list = archiveUpdate.getTrackList();
        // Parameter indexes follow the column order of buildUpdateStatement. With only description
        // and end time set, description binds to 1, end time to 2 and the archive id to 3.
        int param = 1;

        if (track_list != null) {
            statement.setString(param++, track_list.toJson());
        }
        String description = archiveUpdate.getDescription();
        if (description != null) {
            statement.setString(param++, description);
        }
        Long startTime = archiveUpdate.getStartTime();
        if (startTime != null) {
            statement.setLong(param++, startTime);
        }
        Long endTime = archiveUpdate.getEndTime();
        if (endTime != null) {
            statement.setLong(param++, endTime);
        }
        Long retentionTime = archiveUpdate.getRetentionTime();
        if (retentionTime != null) {
            statement.setLong(param++, retentionTime);
        }

        // set the archive that is to be updated
        statement.setLong(param++, archiveId);
    }

    /**
     * Update an archive with the set of non-null archive values in the archive update
     * class.
     * 
     * @param archiveId the archive to be modified
     * @param archiveUpdate all non-null values to be modified.
     * @throws ArchiveDoesNotExistException thrown if the archive does not exist
     * @throws SQLException thrown if there was a SQL exception of some type
     * @return the updated archive
     */
    public Archive updateArchive(long archiveId, ArchiveUpdate archiveUpdate) throws ArchiveDoesNotExistException, SQLException {
        boolean status = true;

        // Get the SQL statement to execute
        final String sql = buildUpdateStatement(archiveUpdate);
        // Nothing to update: return the archive as it is
        if (sql == null) {
            return findArchiveByArchiveId(archiveId);
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            setUpdateStatement(statement, archiveId, archiveUpdate);

            // execute the update command and return whether the update was done
            final int rowsUpdated = statement.executeUpdate();

            // A missing archive is reported by returning null, not by throwing; the exception can
            // only come from the re-read that follows.
            if (rowsUpdated == 0) {
                status = false;
            }
        }

        // Did the update fail? Then return null
        if (!status) {
            return null;
        }

        // Otherwise the update succeeded: Get the updated archive
        return findArchiveByArchiveId(archiveId);
    }

    /**
     * Verify that the archive is in our archive table.
     * 
     * @param archiveId the unique id of the archive to be found
     * @throws ArchiveDoesNotExistException if the archive does not exist.
     * @throws SQLException if a database error occurs.
     */
    public void verifyIsArchive(long archiveId) throws ArchiveDoesNotExistException, SQLException {
        if (!isArchive(archiveId)) {
            throw new ArchiveDoesNotExistException("Archive with id: " + archiveId + " does not exist.");
        }
    }

    /**
     * Each call checks through a fresh StreamDao on the same connection.
     */
    protected void verifyIsStream(long streamId) throws UserDoesNotExistException, SQLException {
        final StreamDao streamDao = new StreamDao(connection);
        if (!streamDao.isStream(streamId)) {
            throw new UserDoesNotExistException("Stream with id: " + streamId + " does not exist.");
        }
    }

    /**
     * protected verifyUser test
     * 
     * @param userId - the user id to be validated
     * @throws UserDoesNotExistException if the user does not exist
     * @throws SQLException if another database error occurred
     */
    protected void verifyIsUser(long userId) throws UserDoesNotExistException, SQLException {
        // Each call creates a new UserDao on the same connection.
        final UserDao userDao = new UserDao(connection);
        userDao.verifyIsUser(userId);
    }
}
