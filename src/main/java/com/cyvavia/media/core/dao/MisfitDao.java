/*
 * Answers questions that link users, streams and archives through shared groups, by matching
 * group_member_t against group_stream_t or group_archive_t in nested IN subqueries. Each query
 * method first checks that its id names an existing user, stream or archive by delegating to a new
 * sibling DAO on the same connection, so an unknown id raises that DAO's exception before any
 * query runs. The query is then prepared on the inherited connection, bound to its single id
 * parameter and closed by try-with-resources. Full rows are turned into objects by
 * getNextArchives, getNextUsers or getNextStreams, which this class calls but does not define.
 */
package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.user.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MisfitDao extends Dao {

    private static final Logger  logger          = Logger.getLogger(MisfitDao.class.getName());

    protected MisfitDao(final Connection connection) {
        super(connection);
    }
    
    /**
     * Runs prepareStatements only after the constructor has finished, so the overridable hook
     * always sees a fully built object.
     */
    public static MisfitDao newInstance(final Connection connection) {
        final MisfitDao misfitDao = new MisfitDao(connection);
        misfitDao.prepareStatements();
        return misfitDao;
    }
    
    /**
     * Builds a new ArchiveDao on the shared connection for each check and relies on it to throw
     * ArchiveDoesNotExistException when the id is unknown.
     */
    private void verifyIsArchive(final long id) throws ArchiveDoesNotExistException, SQLException {
        final ArchiveDao archiveDao = new ArchiveDao(connection);
        archiveDao.verifyIsArchive(id);
    }

    /**
     * DISTINCT makes a user count once however many matching groups they share, e.g. user 7 in
     * groups 1 and 2, both linked to stream 5, adds 1 to the total, not 2.
     */
    public long countMembersOfGroupsWithStream(final long id) throws StreamDoesNotExistException, SQLException {

        long i = 0L;

        verifyIsStream(id);

        final String sql = "SELECT COUNT (DISTINCT member_id) AS total FROM group_member_t WHERE group_id IN (SELECT group_id FROM group_stream_t WHERE stream_id = ?)";
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);

        try (preparedStatement) {

            preparedStatement.setLong(1, id);
            final ResultSet resultSet = preparedStatement.executeQuery();
  
            // A COUNT without GROUP BY yields one row even when nothing matches, so a stream in no
            // group returns 0 from the query itself; the preset 0 only covers an empty result set.
            if (resultSet.next())
                i = resultSet.getLong("total");

            return i;
        }
    }

    /**
     * Counts distinct streams reachable through any group the user belongs to, so a stream shared
     * by two of the user's groups counts once.
     */
    public long countStreamsOfGroupsWithMember(final long id) throws UserDoesNotExistException, SQLException {

        long i = 0L;

        verifyIsUser(id);

        final String sql = "SELECT COUNT (DISTINCT stream_id) AS total FROM group_stream_t WHERE group_id IN (SELECT group_id FROM group_member_t WHERE member_id = ?)";
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);

        try (preparedStatement) {

            preparedStatement.setLong(1, id);
            final ResultSet resultSet = preparedStatement.executeQuery();
  
            if (resultSet.next())
                i = resultSet.getLong("total");

            return i;
        }
    }

    /**
     * The IN clause already removes duplicates, so an archive attached to several of the user's
     * groups comes back once; the result is empty if the user is in no group.
     */
    public List<Archive> findArchivesOfGroupsWithMember(final long id) throws UserDoesNotExistException, SQLException {

        final List<Archive> list = new ArrayList<>();

        verifyIsUser(id);

        final String sql = "SELECT * FROM archive_t WHERE archive_id IN (SELECT DISTINCT archive_id FROM group_archive_t WHERE group_id IN (SELECT group_id from group_member_t WHERE member_id = ?))";
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);

        try (preparedStatement) {

            preparedStatement.setLong(1, id);
            final ResultSet resultSet = preparedStatement.executeQuery();

            return getNextArchives(resultSet);
        }
    }

    /**
     * Returns ids only, each user once because of DISTINCT; the archive check runs first, so an
     * unknown archive throws rather than returning an empty list.
     */
    public List<Long> findMemberIdsOfGroupsWithArchive(final long id) throws ArchiveDoesNotExistException, SQLException {

        verifyIsArchive(id);

        final List<Long> list = new ArrayList<>();

        final String sql = "SELECT DISTINCT member_id FROM group_member_t WHERE group_id IN (SELECT group_id FROM group_archive_t WHERE archive_id = ?)";
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);
        try (preparedStatement) {
            preparedStatement.setLong(1, id);
            final ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                list.add(resultSet.getLong("member_id"));
            }
            return list;
        }
    }

    /**
     * Same lookup as the archive variant but through group_stream_t; an existing stream that is in
     * no group yields an empty list.
     */
    public List<Long> findMemberIdsOfGroupsWithStream(final long id) throws StreamDoesNotExistException, SQLException {

        verifyIsStream(id);

        final List<Long> list = new ArrayList<>();

        final String sql = "SELECT DISTINCT member_id FROM group_member_t WHERE group_id IN (SELECT group_id FROM group_stream_t WHERE stream_id = ?)";
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);
        try (preparedStatement) {
            preparedStatement.setLong(1, id);
            final ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                list.add(resultSet.getLong("member_id"));
            }
            return list;
        }
    }

    /**
     * Returns full user rows for the same set of ids that findMemberIdsOfGroupsWithStream returns.
     */
    public List<User> findMembersOfGroupsWithStream(final long id) throws StreamDoesNotExistException, SQLException {

        final List<User> list = new ArrayList<>();

        verifyIsStream(id);

        final String sql = "SELECT * FROM user_t WHERE user_id IN (SELECT DISTINCT member_id FROM group_member_t WHERE group_id IN (SELECT group_id FROM group_stream_t WHERE stream_id = ?))";
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);

        try (preparedStatement) {

            preparedStatement.setLong(1, id);
            final ResultSet resultSet = preparedStatement.executeQuery();

            return getNextUsers(resultSet);
        }
    }

    /**
     * The SQL has no ORDER BY, so the order of the returned streams is left to the database.
     */
    public List<Stream> findStreamsOfGroupsWithMember(final long id) throws UserDoesNotExistException, SQLException {

        final List<Stream> list = new ArrayList<>();

        verifyIsUser(id);

        final String sql = "SELECT * FROM stream_t WHERE stream_id IN (SELECT DISTINCT stream_id FROM group_stream_t WHERE group_id IN (SELECT group_id from group_member_t WHERE member_id = ?))";
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);

        try (preparedStatement) {

            preparedStatement.setLong(1, id);
            final ResultSet resultSet = preparedStatement.executeQuery();

            return getNextStreams(resultSet);
        }
    }

    /**
     * Checks the user before reading streamSortType, so an unknown user throws
     * UserDoesNotExistException even when the sort type is invalid.
     */
    public List<Stream> findStreamsOfGroupsWithMember(final long id, final StreamSortType streamSortType) throws UserDoesNotExistException, SQLException {

        String sqlSegment;

        verifyIsUser(id);

        // The branches differ only in their ORDER BY, which is fixed per enum constant, so the
        // member id stays the only bound parameter. A null streamSortType makes this switch throw
        // NullPointerException.
        switch (streamSortType) {
            case DESCRIPTION_ASCENDING:
                sqlSegment = "SELECT * FROM stream_t WHERE stream_id IN (SELECT DISTINCT stream_id FROM group_stream_t WHERE group_id IN (SELECT group_id from group_member_t WHERE member_id = ?)) ORDER BY description ASC;";
                break;
            case DESCRIPTION_DESCENDING:
                sqlSegment = "SELECT * FROM stream_t WHERE stream_id IN (SELECT DISTINCT stream_id FROM group_stream_t WHERE group_id IN (SELECT group_id from group_member_t WHERE member_id = ?)) ORDER BY description DESC;";
                break;
            case STREAM_ID_ASCENDING:
                sqlSegment = "SELECT * FROM stream_t WHERE stream_id IN (SELECT DISTINCT stream_id FROM group_stream_t WHERE group_id IN (SELECT group_id from group_member_t WHERE member_id = ?)) ORDER BY stream_id ASC;";
                break;
            case STREAM_ID_DESCENDING:
                sqlSegment = "SELECT * FROM stream_t WHERE stream_id IN (SELECT DISTINCT stream_id FROM group_stream_t WHERE group_id IN (SELECT group_id from group_member_t WHERE member_id = ?)) ORDER BY stream_id DESC;";
                break;
            // The CASE maps the five status names to ranks 0 to 4, so LIVE sorts first, then
            // PAUSED, INACTIVE, DISCONNECTED and NEW. Any other status gets NULL, and where NULL
            // sorts depends on the database.
            case STATUS_LIVE_FIRST:
                sqlSegment = "SELECT * FROM stream_t WHERE stream_id IN (SELECT DISTINCT stream_id FROM group_stream_t WHERE group_id IN (SELECT group_id from group_member_t WHERE member_id = ?)) ORDER BY  CASE status  WHEN \"LIVE\" THEN 0 WHEN \"PAUSED\" THEN 1 WHEN \"INACTIVE\" THEN 2 WHEN \"DISCONNECTED\" THEN 3 WHEN \"NEW\" THEN 4 END;";
                break;
            // Any constant not listed above falls back to the unsorted query.
            default:
                sqlSegment = "SELECT * FROM stream_t WHERE stream_id IN (SELECT DISTINCT stream_id FROM group_stream_t WHERE group_id IN (SELECT group_id from group_member_t WHERE member_id = ?))";
                break;
        }

        final List<Stream> list = new ArrayList<>();

        final String sql = sqlSegment;
        final PreparedStatement preparedStatement = connection.prepareStatement(sql);

        try (preparedStatement) {

            preparedStatement.setLong(1, id);
            final ResultSet resultSet = preparedStatement.executeQuery();

            return getNextStreams(resultSet);
        }
    }

    /**
     * Every method prepares its own statement on each call, so there is nothing to prepare up
     * front and the call in newInstance has no effect.
     */
    @Override
    protected void prepareStatements() {
        ;
    }

    /**
     * Builds a new StreamDao on the shared connection for each check, so verification and the
     * following query run on the same connection.
     */
    public void verifyIsStream(final long id) throws StreamDoesNotExistException, SQLException {
        final StreamDao streamDao = new StreamDao(connection);
        streamDao.verifyIsStream(id);
    }

    /**
     * Builds a new UserDao on the shared connection for each check and leaves the existence test,
     * and the exception for an unknown id, to it.
     */
    public void verifyIsUser(final long id) throws UserDoesNotExistException, SQLException {
        final UserDao userDao = new UserDao(connection);
        userDao.verifyIsUser(id);
    }
}
