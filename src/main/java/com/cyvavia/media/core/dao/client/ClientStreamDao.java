/*
 * Inserts Stream records into the stream_t table, either one at a time or as a JDBC batch.
 * newInstance prepares one shared insert statement, which addCreateStreamBatch fills and queues
 * and executeCreateStreamBatch sends and empties; createStream uses its own statement instead.
 * setCreateStreamStatement maps a Stream onto the six parameters for both paths.
 */
package com.cyvavia.media.core.dao.client;

import com.cyvavia.media.core.dao.StreamDao;
import com.cyvavia.media.core.exception.StreamAlreadyExistsException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.pojo.stream.Stream;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientStreamDao extends StreamDao {

    private static final Logger logger = Logger.getLogger(ClientStreamDao.class.getName());

    /**
     * Column order fixes parameter indexes 1 to 6 in setCreateStreamStatement, so change both
     * together.
     */
    protected final String createStreamSql = "INSERT INTO stream_t "
            + "(stream_id, producer_id, description, status, track_list, telemetry) "
            + "VALUES(?,?,?,?,?,?)";

    /**
     * Null until prepareStatements runs, so the batch methods need an instance obtained from
     * newInstance.
     */
    protected PreparedStatement createStreamPreparedStatement = null;

    protected ClientStreamDao(Connection connection) {
        super(connection);
    }

    /**
     * stream_id has no AUTOINCREMENT, so ids come from the caller's Stream; IF NOT EXISTS makes
     * repeated calls harmless.
     */
    public static void createStreamTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS stream_t "
                    + "(stream_id INTEGER PRIMARY KEY NOT NULL, "
                            + "producer_id INTEGER NOT NULL, "
                            + "description TEXT NOT NULL, "
                            + "status TEXT NOT NULL, "
                            + "track_list TEXT NOT NULL, "
                            + "telemetry TEXT NOT NULL"
                    + ");");
        }
    }

    public static ClientStreamDao newInstance(Connection connection) throws SQLException {
        ClientStreamDao dao = new ClientStreamDao(connection);
        dao.prepareStatements();
        return dao;
    }

    /**
     * Binds and queues the row at once; no duplicate check is made on this path.
     */
    public void addCreateStreamBatch(Stream stream) throws SQLException {
        setCreateStreamStatement(createStreamPreparedStatement, stream);
        createStreamPreparedStatement.addBatch();
    }

    public void clearCreateStreamBatch() throws SQLException {
        createStreamPreparedStatement.clearBatch();
    }

    /**
     * A normal return from findStreamByStreamId means the id is already taken, and only
     * StreamDoesNotExistException lets the insert go ahead. Returns true when exactly one row was
     * inserted.
     */
    public boolean createStream(Stream stream) throws StreamAlreadyExistsException, SQLException {
        try {
            long id = stream.getId();
            findStreamByStreamId(id);
            throw new StreamAlreadyExistsException("Stream with ID:" + id + " already exists.", id);
        } catch (StreamDoesNotExistException ex) {
            // no such stream yet, so it can be inserted
        }

        // A separate statement leaves any rows queued on the shared batch statement untouched.
        try (PreparedStatement preparedStatement = connection.prepareStatement(createStreamSql)) {
            setCreateStreamStatement(preparedStatement, stream);
            int affectedRows = preparedStatement.executeUpdate();
            logger.fine(preparedStatement.toString());
            return affectedRows == 1 ? true : false;
        }
    }

    /**
     * The batch is cleared on success and on failure, so a failed batch is not resent by the next
     * call; the exception is logged and rethrown.
     */
    public boolean executeCreateStreamBatch() throws SQLException {
        boolean success = true;
        try {
            int[] batchResults = createStreamPreparedStatement.executeBatch();
            createStreamPreparedStatement.clearBatch();
            success = checkBatchResult(batchResults);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
            createStreamPreparedStatement.clearBatch();
            throw ex;
        }
        return success;
    }

    public void importStreamTable(File path) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void prepareStatements() throws SQLException {
        super.prepareStatements();
        createStreamPreparedStatement = connection.prepareStatement(createStreamSql);
    }

    /**
     * status, trackList and telemetry are dereferenced, so each must be non-null; status is stored
     * as its toString text and the other two as JSON.
     */
    public void setCreateStreamStatement(PreparedStatement preparedStatement, Stream stream) throws SQLException {
        preparedStatement.setLong(1, stream.getId());
        preparedStatement.setLong(2, stream.getProducerId());
        preparedStatement.setString(3, stream.getDescription());
        preparedStatement.setString(4, stream.getStatus().toString());
        preparedStatement.setString(5, stream.getTrackList().toJson());
        preparedStatement.setString(6, stream.getTelemetry().toJson());
    }
}
