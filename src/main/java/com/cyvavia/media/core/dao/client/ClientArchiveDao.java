/*
 * Writes archive rows to the archive_t table, either one at a time with a duplicate-id check or in
 * batches through one reusable prepared statement. Instances come from newInstance, which runs
 * prepareStatements after construction so the shared insert statement exists before any batch
 * call. setCreateArchiveStatement maps an Archive onto the eight insert parameters, and both the
 * single insert and the batch path use it. A batch is built with addCreateArchiveBatch and then
 * run by executeCreateArchiveBatch, which empties the batch whether the run succeeds or fails.
 */
package com.cyvavia.media.core.dao.client;

import com.cyvavia.media.core.dao.ArchiveDao;
import com.cyvavia.media.core.exception.ArchiveAlreadyExistsException;
import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.pojo.archive.Archive;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientArchiveDao extends ArchiveDao {

    private static final Logger logger = Logger.getLogger(ClientArchiveDao.class.getName());

    /**
     * Eight placeholders, in the same column order that setCreateArchiveStatement binds to indexes
     * 1 to 8.
     */
    protected final String createArchiveSql;
    /**
     * Shared batch statement; it stays null until prepareStatements runs, so calling the batch
     * methods on an instance built without newInstance throws NullPointerException.
     */
    protected PreparedStatement createArchivePreparedStatement = null;

    protected ClientArchiveDao(Connection connection) {
        super(connection);
        createArchiveSql = "INSERT INTO archive_t (archive_id, stream_id, description, platform_type, track_list, start_time, end_time, retention_time) VALUES(?,?,?,?,?,?,?,?)";
    }
    
    /**
     * IF NOT EXISTS lets this run on every start-up without error once the table exists; the
     * insert always supplies archive_id itself.
     */
    public static void createArchiveTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS archive_t ("
                    + "archive_id INTEGER PRIMARY KEY NOT NULL, "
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
    
    public static ClientArchiveDao newInstance(Connection connection) throws SQLException {
        ClientArchiveDao archiveDao = new ClientArchiveDao(connection);
        archiveDao.prepareStatements();

        return archiveDao;
    }
    
    /**
     * Binds the archive into the shared statement and queues it; nothing reaches the table until
     * executeCreateArchiveBatch, and this path makes no duplicate-id check.
     */
    public void addCreateArchiveBatch(Archive archive) throws SQLException {
        this.setCreateArchiveStatement(this.createArchivePreparedStatement, archive);
        createArchivePreparedStatement.addBatch();
    }

    public void clearCreateArchiveBatch() throws SQLException {
        createArchivePreparedStatement.clearBatch();
    }

    public boolean createArchive(Archive archive) throws ArchiveAlreadyExistsException, SQLException {
        Archive existingArchive = null;
        // A thrown ArchiveDoesNotExistException is the go-ahead, leaving existingArchive null; a
        // found archive aborts below before any insert.
        try {
            existingArchive = this.findArchiveByArchiveId(archive.getId());
        } catch (ArchiveDoesNotExistException adne) {
            // no archive with this id exists yet, so it can be created
        }
        if (existingArchive != null) {
            throw new ArchiveAlreadyExistsException("Cannot add new Archive because Archive with id:" + Long.toString(archive.getId()) + " already exists in model.");
        }

        // Uses its own short-lived statement rather than the shared batch statement, so rows
        // already queued for a batch are left untouched; returns true only when exactly one row
        // was inserted.
        try (PreparedStatement preparedStatement = connection.prepareStatement(createArchiveSql)) {
            this.setCreateArchiveStatement(preparedStatement, archive);
            return preparedStatement.executeUpdate() == 1;
        }

    }

    @Override
    public boolean deleteArchive(long archiveId) throws ArchiveDoesNotExistException, SQLException {
        // The parent's boolean result is discarded, and this returns true whenever the parent call
        // completes without throwing.
        super.deleteArchive(archiveId);

        return true;
    }

    public boolean executeCreateArchiveBatch() throws SQLException {
        final int[] rval;
        
        try {
            // Clearing after execution and again in the catch block means the next batch always
            // starts empty, even after a failed run; the exception is logged and rethrown
            // unchanged.
            rval = createArchivePreparedStatement.executeBatch();
            createArchivePreparedStatement.clearBatch();
            return checkBatchResult(rval);
        } catch (SQLException se) {
            logger.log(Level.SEVERE, null, se);
            createArchivePreparedStatement.clearBatch();
            throw se;
        }
    }

    public void importArchiveTable(File importArchiveFile) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void prepareStatements() throws SQLException {
        super.prepareStatements();
        // Runs after the parent has prepared its own statements; addCreateArchiveBatch reuses this
        // statement for every queued row.
        createArchivePreparedStatement = connection.prepareStatement(createArchiveSql);

    }
    
    public void setCreateArchiveStatement(PreparedStatement preparedStatement, Archive archive) throws SQLException {
        long archiveId = archive.getId();
        long streamId = archive.getStreamId();
        String description = archive.getDescription();
        // The platform type is stored as its toString text and the track list as JSON, matching
        // the TEXT columns; the three times are stored as millisecond longs.
        String platformType = archive.getPlatformType().toString();
        String trackList = archive.getTrackList().toJson();
        long startTime = archive.getStartTimeMs();
        long endTime = archive.getEndTimeMs();
        long retentionTime = archive.getRetentionTimeMs();

        preparedStatement.setLong(1, archiveId);
        preparedStatement.setLong(2, streamId);
        preparedStatement.setString(3, description);
        preparedStatement.setString(4, platformType);
        preparedStatement.setString(5, trackList);
        preparedStatement.setLong(6, startTime);
        preparedStatement.setLong(7, endTime);
        preparedStatement.setLong(8, retentionTime);

    }

 }
