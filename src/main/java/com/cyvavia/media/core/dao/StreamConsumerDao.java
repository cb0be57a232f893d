/*
 * Stores and queries links between streams and the users who consume them, one (stream_id,
 * consumer_id) row per link, in a SQL table on a shared connection. newInstance prepares the
 * single reusable insert statement that the batch methods queue rows on and run; every other query
 * prepares and closes its own statement per call. Most lookups and deletes first confirm the
 * stream or user exists through StreamDao and UserDao on the same connection. Adding or removing a
 * single link first checks the pair's current state with isConsumerOfStream. CSV import parses
 * "stream, consumer" lines and sends each pair through addConsumerToStream, so an unknown id or an
 * already-linked pair stops the import with an exception.
 */
package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.StreamAlreadyHasConsumerException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.StreamDoesNotHaveConsumerException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.user.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamConsumerDao extends Dao {
    
    ///// Constants //////////////////////////////////////////////////////////

    public static final String STREAM_CONSUMER_TABLE = "stream_consumer_t";

    /**
     * Resource name of the import file, looked up next to the StreamDao class by the no-argument
     * import or inside a given folder by the other.
     */
    protected static final String STREAM_CONSUMER_TABLE_CSV
            = "stream_consumer_t.csv";
    
    private static final Logger logger
            = Logger.getLogger(StreamConsumerDao.class.getName());

    ///// Properties /////////////////////////////////////////////////////////


    protected final String addConsumerToStreamSql
            =   "INSERT INTO stream_consumer_t (stream_id, consumer_id)"
            +   " VALUES(?,?)";

    ///// Instance State /////////////////////////////////////////////////////

    protected PreparedStatement addConsumerToStreamPreparedStatement = null;

    ///// Construction ///////////////////////////////////////////////////////

    protected StreamConsumerDao(final Connection connection)
    {
        super( connection );
    }

    ///// Static Methods /////////////////////////////////////////////////////

    public static void createStreamConsumerTable(final Connection connection)
            throws SQLException
    {
        // Rows get a surrogate key and the table has no uniqueness rule on the pair, so duplicate
        // links are kept out only by the check in addConsumerToStream; IF NOT EXISTS lets this run
        // again without error once the table exists.
        final String sql
                =   "CREATE TABLE IF NOT EXISTS " + STREAM_CONSUMER_TABLE + " ("
                +   "stream_consumer_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +   " NOT NULL, "
                +   "stream_id INTEGER NOT NULL, "
                +   "consumer_id INTEGER NOT NULL"
                +   ");"
                ;
        try (Statement statement = connection.createStatement()) {
            statement.execute( sql );
        }
    }
    
    /**
     * The constructor alone leaves the batch statement null, so the batch methods need an instance
     * built here, after prepareStatements has run.
     */
    public static StreamConsumerDao newInstance(final Connection connection)
            throws SQLException
    {
        final StreamConsumerDao dao = new StreamConsumerDao( connection );

        dao.prepareStatements();

        return dao;
    }

    ///// Utility Methods ////////////////////////////////////////////////////
    
    public void addAddConsumerToStreamBatch(final long streamId,
                                            final long consumerId)
            throws SQLException
    {
        // Only queues the pair on the shared statement; nothing is written until
        // executeAddConsumerToStreamBatch, and no existence or duplicate checks are made on this
        // path.
        setAddConsumerToStreamStatement( addConsumerToStreamPreparedStatement,
                                         streamId, consumerId );
        addConsumerToStreamPreparedStatement.addBatch();
    }

    public boolean addConsumerToStream(final long streamId,
                                       final long consumerId)
            throws StreamAlreadyHasConsumerException,
                   StreamDoesNotExistException, UserDoesNotExistException,
                   SQLException
    {
        // Throws when the pair is already linked, and through isConsumerOfStream also throws when
        // the stream or user does not exist, so the insert below runs only for a new pair of
        // existing ids.
        verifyIsNotConsumerOfStream( streamId, consumerId );

        final String sql = addConsumerToStreamSql;
        
        boolean result;
        // A separate statement is used here, so rows queued on the shared batch statement are
        // neither sent nor disturbed.
        try (PreparedStatement statement = connection.prepareStatement( sql )) {
            setAddConsumerToStreamStatement( statement, streamId, consumerId );
            
            final int rows = statement.executeUpdate();

            // True when the insert reported at least one affected row.
            result = rows != 0;
        }
        return result;
    }
    
    public void clearAddConsumerToStreamBatch()
            throws SQLException
    {
        addConsumerToStreamPreparedStatement.clearBatch();
    }

    public long countConsumersOfStream(final long streamId)
            throws StreamDoesNotExistException, SQLException
    {
        // An unknown stream throws; an existing stream with no consumers returns 0.
        verifyIsStream( streamId );

        final String sql
                =   "SELECT COUNT(*) AS total"
                +   " FROM " + STREAM_CONSUMER_TABLE
                +   " WHERE stream_id = ?"
                ;
        long result;
        
        try (PreparedStatement statement = connection.prepareStatement( sql ))
        {
            statement.setLong( 1, streamId );
            
            final ResultSet resultSet = statement.executeQuery();
            
            // COUNT(*) without GROUP BY returns exactly one row, so the zero branch is only a
            // fallback.
            if (resultSet.next()) {
                result = resultSet.getLong( "total" );
            } else {
                result = 0;
            }
        }

        return result;
    }
    
    public long countStreamsWithConsumer(final long consumerId)
            throws UserDoesNotExistException, SQLException
    {
        // An unknown user throws before the count; a known user with no links gets 0.
        verifyIsUser( consumerId );
        
        final String sql
                =   "SELECT COUNT(*) AS rowcount"
                +   " FROM " + STREAM_CONSUMER_TABLE
                +   " WHERE consumer_id = ?"
                ;
        long result;
        
        try (PreparedStatement statement = connection.prepareStatement( sql ))
        {
            statement.setLong( 1, consumerId );
            
            final ResultSet resultSet = statement.executeQuery();
            
            if (resultSet.next()) {
                result = resultSet.getLong( "rowcount" );
            } else {
                result = 0;
            }
        }

        return result;
    }
    
    public long countStreamsWithConsumers()
            throws SQLException
    {
        // Counts every link row in the table, not distinct streams: stream 1 with consumers 5 and
        // 6 plus stream 2 with consumer 5 gives 3.
        final String sql
                =   "SELECT COUNT(*) FROM " + STREAM_CONSUMER_TABLE;

        long result = 0;
        
        try (PreparedStatement statement = connection.prepareStatement( sql ))
        {
            final ResultSet resultSet = statement.executeQuery();
            
            // The query yields a single row, so this loop reads one value; with no row the result
            // stays 0.
            while (resultSet.next()) {
                result = resultSet.getLong( 1 );
            }
        }

        return result;
    }
    
    public void dropStreamConsumerTable()
            throws SQLException
    {
        // Without IF EXISTS this throws SQLException when the table is absent.
        final String sql = "DROP TABLE " + STREAM_CONSUMER_TABLE + ";";
        try (Statement statement = connection.createStatement() ) {
            statement.execute( sql );
        }
    }
    
    public boolean executeAddConsumerToStreamBatch()
            throws SQLException
    {
        boolean result;
        
        try {
            // executeBatch returns one update count per queued pair, which the inherited
            // checkBatchResult turns into the boolean result.
            final int[] results
                    = addConsumerToStreamPreparedStatement.executeBatch();
            
            // Clearing after a run makes the next batch start empty instead of resending these
            // pairs.
            addConsumerToStreamPreparedStatement.clearBatch();
            
            result = checkBatchResult( results );
        }
        catch (SQLException e) {
            logger.log( Level.SEVERE, null, e );

            addConsumerToStreamPreparedStatement.clearBatch();
            
            throw e;
        }
        return result;
    }
    
    public List<Long> findConsumerIdsOfStream(final long streamId)
            throws StreamDoesNotExistException, SQLException
    {
        verifyIsStream( streamId );
        
        final List<Long> ids = new ArrayList<>();
        final String sql
                =   "SELECT consumer_id FROM " + STREAM_CONSUMER_TABLE
                +   " WHERE stream_id = ?"
                ;
        
        try (PreparedStatement statement = connection.prepareStatement( sql )) {
            statement.setLong( 1, streamId );
            
            final ResultSet resultSet = statement.executeQuery();
            
            // One entry per link row, in whatever order the database returns them since there is
            // no ORDER BY.
            while (resultSet.next()) {
                final long id = resultSet.getLong( "consumer_id" );

                ids.add( id );
            }
        }
        return ids;
    }
    
    public List<User> findConsumersOfStream(final long streamId)
            throws StreamDoesNotExistException, SQLException
    {
        verifyIsStream( streamId );
        
        final List<User> users = new ArrayList<>();
        // Selects full user_t rows whose id appears among this stream's consumer ids; IN yields
        // each user once even if a pair is stored twice, and getNextUsers maps the rows to User
        // objects.
        final String sql
                =   "SELECT * FROM user_t"
                +   " WHERE user_id IN (SELECT consumer_id FROM "
                +   STREAM_CONSUMER_TABLE
                +   " WHERE stream_id = ?)"
                ;

        List<User> result;
        try (PreparedStatement statement = connection.prepareStatement( sql )) {
            statement.setLong( 1, streamId );

            final ResultSet resultSet = statement.executeQuery();

            result = getNextUsers( resultSet );
        }

        return result;
    }
    
    public List<Stream> findStreamsWithConsumer(final long consumerId)
            throws UserDoesNotExistException, SQLException
    {
        verifyIsUser( consumerId );
        
        // DISTINCT in the subquery only trims the id list; stream_t rows come back once each,
        // mapped by getNextStreams.
        final String sql
                =   "SELECT * FROM stream_t"
                +   " WHERE stream_id IN ("
                +   "SELECT DISTINCT stream_id FROM " + STREAM_CONSUMER_TABLE
                +   " WHERE consumer_id = ?"
                +   ")"
                ;
        
        List<Stream> result;
        try (PreparedStatement statement = connection.prepareStatement( sql )) {
            statement.setLong( 1, consumerId );
                
            final ResultSet resultSet = statement.executeQuery();
                
            result = getNextStreams( resultSet );
        }
        return result;
    }
    
    public void importStreamConsumerTable()
            throws StreamAlreadyHasConsumerException, StreamDoesNotExistException,
                   UserDoesNotExistException, IOException, SQLException
    {
        logger.info( "Importing " + STREAM_CONSUMER_TABLE_CSV );
        
        // The lookup is relative to StreamDao's package; a missing resource gives null, which the
        // InputStreamReader constructor rejects with a NullPointerException.
        final InputStream stream
                = StreamDao.class.getResourceAsStream(STREAM_CONSUMER_TABLE_CSV);
        final BufferedReader reader
                = new BufferedReader( new InputStreamReader( stream ) );
        
        insertStreamConsumerCsv(reader);
    }

    public void importStreamConsumerTable(final File folder)
            throws StreamAlreadyHasConsumerException, StreamDoesNotExistException,
                   UserDoesNotExistException, IOException, SQLException
    {
        logger.info( "Importing " + STREAM_CONSUMER_TABLE_CSV );
        
        // Resolves folder/stream_consumer_t.csv; FileReader throws FileNotFoundException when that
        // file is absent.
        final String path = new File(folder, STREAM_CONSUMER_TABLE_CSV).getPath();
        final BufferedReader reader = new BufferedReader( new FileReader( path ) );

        insertStreamConsumerCsv(reader);
    }

    public void insertStreamConsumerCsv(final BufferedReader reader)
            throws StreamAlreadyHasConsumerException, StreamDoesNotExistException,
                   UserDoesNotExistException, IOException, SQLException
    {
        // Two digit runs separated by a comma and optional spaces; find() searches anywhere in the
        // line, so "3, 17" becomes stream 3 and consumer 17, while lines with no such pair, such
        // as headers or blanks, are skipped.
        final Pattern pattern = Pattern.compile("(\\d+),\\s*(\\d+)");

        String line;

        try {
        while ((line = reader.readLine()) != null) {
            final Matcher matcher = pattern.matcher(line);

            if (matcher.find()) {
                // Integer.parseInt throws NumberFormatException for digit runs beyond int range;
                // each pair goes through the checked insert, so an unknown id or a pair already
                // present throws and ends the import at that line.
                addConsumerToStream(Integer.parseInt(matcher.group(1)),
                        Integer.parseInt(matcher.group(2)));
                logger.info("Imported stream viewer: " + line);
            }
        }
        } finally {
            // The reader is closed on every exit, including when a line throws partway through the
            // file.
            reader.close();
        }
    }
    
    public boolean isConsumerOfStream(final long streamId, final long consumerId)
            throws StreamDoesNotExistException, UserDoesNotExistException, SQLException
    {
        boolean result;
        
        verifyIsStream( streamId );
        verifyIsUser( consumerId );
        
        // streamId is a long, so appending it into the SQL text yields only digits; consumerId is
        // bound as the single parameter, and the comparison gives one row whose found column
        // getBoolean reads.
        final String sql
                =   "SELECT (COUNT(*) > 0) AS found"
                +   " FROM " + StreamConsumerDao.STREAM_CONSUMER_TABLE
                +   " WHERE stream_id = " + streamId + " AND consumer_id = ?"
                ;
        
        try (PreparedStatement statement = connection.prepareStatement( sql )) {
            statement.setLong( 1, consumerId );
            
            ResultSet resultSet = statement.executeQuery();
            
            if (resultSet.next()) {
                result = resultSet.getBoolean( "found" );
            } else { // it/should/ never get here
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * The statement stays open for the object's lifetime and is reused by every batch call.
     */
    protected void prepareStatements()
            throws SQLException
    {
        addConsumerToStreamPreparedStatement
                = connection.prepareStatement( addConsumerToStreamSql );
    }
    
    public boolean removeConsumerFromStream(final long streamId,
                                            final long consumerId)
            throws StreamDoesNotExistException, StreamDoesNotHaveConsumerException,
                   UserDoesNotExistException, SQLException
    {
        // Throws when the pair is not linked or either id is unknown, so reaching the delete means
        // at least one matching row was seen.
        verifyIsConsumerOfStream( streamId, consumerId );

        // Deletes every row for the pair, including any duplicates inserted through the batch
        // path.
        final String sql
                =   "DELETE FROM " + STREAM_CONSUMER_TABLE
                +   " WHERE stream_id = ? and consumer_id = ?";

        boolean result;
        
        try (PreparedStatement statement = connection.prepareStatement( sql )) {
            statement.setLong( 1, streamId );
            statement.setLong( 2, consumerId );

            final int rows = statement.executeUpdate();
            
            result = rows != 0;
        }
        return result;
    }
    
    public boolean removeConsumerFromStreams(final long userId)
            throws UserDoesNotExistException, SQLException
    {
        // A known user with no links returns false instead of throwing.
        verifyIsUser( userId );

        final String sql
                =   "DELETE FROM " + STREAM_CONSUMER_TABLE
                +   " WHERE consumer_id = ?";

        boolean result;
        
        try (PreparedStatement statement = connection.prepareStatement( sql )) {
            statement.setLong( 1, userId );

            final int rows = statement.executeUpdate();
            
            result = rows != 0;
        }
        return result;
    }
    
    public boolean removeConsumersFromStream(final long streamId)
            throws StreamDoesNotExistException, SQLException
    {
        // A known stream with no consumers returns false; an unknown stream throws.
        verifyIsStream( streamId );

        final String sql
                =   "DELETE FROM " + STREAM_CONSUMER_TABLE
                +   " WHERE stream_id = ?";

        boolean result;
        
        try (PreparedStatement statement = connection.prepareStatement( sql )) {
            statement.setLong( 1, streamId );

            final int rows = statement.executeUpdate();
            
            result = rows != 0;
        }
        return result;
    }

    /**
     * Index 1 is the stream and index 2 the consumer, matching the column order in
     * addConsumerToStreamSql; both the single insert and the batch path bind through here.
     */
    protected void setAddConsumerToStreamStatement(
                                            final PreparedStatement statement,
                                            final long streamId,
                                            final long consumerId)
            throws SQLException
    {
        statement.setLong( 1, streamId );
        statement.setLong( 2, consumerId );
    }
    
    public void verifyIsConsumerOfStream(final long streamId,
                                         final long consumerId)
            throws StreamDoesNotExistException,
                   StreamDoesNotHaveConsumerException, UserDoesNotExistException,
                   SQLException
    {
        // Existence errors for the stream or user propagate from isConsumerOfStream before this
        // check.
        if (!isConsumerOfStream( streamId, consumerId )) {
            throw new StreamDoesNotHaveConsumerException();
        }
    }
    
    public void verifyIsNotConsumerOfStream(final long streamId,
                                            final long consumerId)
            throws StreamAlreadyHasConsumerException, StreamDoesNotExistException,
                   UserDoesNotExistException, SQLException
    {
        // Passes the stream and user existence checks done by isConsumerOfStream on to the caller.
        if (isConsumerOfStream( streamId, consumerId )) {
            throw new StreamAlreadyHasConsumerException();
        }
    }

    protected void verifyIsStream(final long streamId)
            throws StreamDoesNotExistException, SQLException
    {
        // Builds a new StreamDao on the same connection for each check instead of keeping one.
        new StreamDao( connection ).verifyIsStream( streamId );
    }

    protected void verifyIsUser(final long userId)
            throws UserDoesNotExistException, SQLException
    {
        // Builds a new UserDao on the same connection for each check, in the same way as
        // verifyIsStream.
        new UserDao( connection ).verifyIsUser( userId );
    }

}
