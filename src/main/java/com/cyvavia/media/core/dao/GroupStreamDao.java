/*
 * Keeps a link table that pairs group ids with stream ids, using the JDBC connection held by Dao.
 * Most single-row operations first confirm the group and stream exist through a GroupDao and a
 * StreamDao built on the same connection, then run a one-off prepared statement. A second,
 * long-lived insert statement, created by newInstance through prepareStatements, backs the batch
 * path: bind and queue pairs, then execute or clear them. Import reads "groupId, streamId" lines
 * from a CSV and sends each pair through addStreamToGroup, so imported rows get the same checks as
 * single inserts.
 */
package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.GroupAlreadyHasStreamException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveStreamException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.stream.Stream;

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
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupStreamDao extends Dao {

	/**
	 * Used in every SQL string below and as the base of the CSV name, "group_stream_t.csv".
	 */
	public static final String GROUP_STREAM_TABLE = "group_stream_t";
	protected static final String GROUP_STREAM_TABLE_CSV = GROUP_STREAM_TABLE + ".csv";

	private static final Logger logger = Logger.getLogger(GroupStreamDao.class.getName());

	/**
	 * Static so the table can be created before any instance exists; IF NOT EXISTS makes repeat
	 * calls do nothing. The schema does not stop duplicate pairs, so addStreamToGroup checks for
	 * them first.
	 */
	public static void createGroupStreamTable(final Connection connection) throws SQLException {
		final String createGroupStreamTableSql = "CREATE TABLE IF NOT EXISTS " + GROUP_STREAM_TABLE
				+ " (" + "group_stream_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
				+ "group_id INTEGER NOT NULL, " + "stream_id INTEGER NOT NULL" + ");";
		try (Statement statement = connection.createStatement();) {
			statement.execute(createGroupStreamTableSql);
		}
	}

	/**
	 * Lines with no match, such as a header without digits, are skipped. Because find() is used
	 * rather than matches(), a line like "3, 7, x" still yields group 3 and stream 7. The first
	 * missing id or duplicate pair throws and ends the import, and rows inserted before it stay.
	 * The reader is closed in finally on every path.
	 */
	private void insertGroupStreamCsv(final BufferedReader reader) throws GroupAlreadyHasStreamException,
			GroupDoesNotExistException, StreamDoesNotExistException, IOException, SQLException{
		final Pattern insertPattern = Pattern.compile("(\\d+),\\s*(\\d+)");

		String line;
		try {
		while ((line = reader.readLine()) != null) {
			final Matcher matcher = insertPattern.matcher(line);
			if (matcher.find()) {
				// parseInt only accepts values in int range, so a larger id throws
				// NumberFormatException.
				final long groupId = Integer.parseInt(matcher.group(1));
				final long streamId = Integer.parseInt(matcher.group(2));
				addStreamToGroup(groupId, streamId);
				logger.info("Imported group stream: " + line);
			}
		}
		} finally {
			reader.close();
		}
	}

	/**
	 * The constructor alone leaves addStreamToGroupPreparedStatement null, so only an instance
	 * built here can use the batch methods.
	 */
	public static GroupStreamDao newInstance(final Connection connection) throws SQLException {
		final GroupStreamDao groupStreamDao = new GroupStreamDao(connection);
		groupStreamDao.prepareStatements();
		return groupStreamDao;
	}

	protected final String addStreamToGroupSql = "INSERT INTO " + GROUP_STREAM_TABLE + " (group_id, stream_id) VALUES(?,?)";

	protected PreparedStatement addStreamToGroupPreparedStatement = null;

	protected GroupStreamDao(final Connection connection) {
		super(connection);
	}

	/**
	 * Binds and queues one pair without the existence or duplicate checks that addStreamToGroup
	 * runs. Nothing is written until executeAddStreamToGroupBatch runs.
	 */
	public void addAddStreamToGroupBatch(final long groupId, final long streamId) throws SQLException {
		setAddStreamToGroupStatement(addStreamToGroupPreparedStatement, groupId, streamId);
		addStreamToGroupPreparedStatement.addBatch();
	}

	/**
	 * The checks run in order: group exists, stream exists, pair not yet linked. Each throws its
	 * own exception before anything is written. A fresh statement is used here, so the shared
	 * batch statement is left untouched. Returns true when a row was inserted.
	 */
	public boolean addStreamToGroup(final long groupId, final long streamId)
			throws GroupAlreadyHasStreamException, GroupDoesNotExistException, StreamDoesNotExistException, SQLException{
		verifyIsGroup(groupId);
		verifyIsStream(streamId);
		verifyIsNotStreamOfGroup(groupId, streamId);

		int updateCount = 0;
		try (PreparedStatement addGroupStreamPreparedStatement = connection.prepareStatement(addStreamToGroupSql);) {
			setAddStreamToGroupStatement(addGroupStreamPreparedStatement, groupId, streamId);
			updateCount = addGroupStreamPreparedStatement.executeUpdate();
		}
		return updateCount != 0;
	}

	public void clearAddStreamToGroupBatch() throws SQLException {
		addStreamToGroupPreparedStatement.clearBatch();
	}

	/**
	 * The stream is verified first, so an unknown id throws instead of returning 0. COUNT(*)
	 * always returns one row, so 0 means the stream exists but has no links.
	 */
	public long countGroupsWithStream(final long streamId) throws StreamDoesNotExistException, SQLException{
		verifyIsStream(streamId);

		long count = 0;
		final String countGroupsWithStreamSql =
				"SELECT COUNT(*) AS total FROM " + GROUP_STREAM_TABLE
				+ " WHERE stream_id = ?";
		try (PreparedStatement countGroupsWithStreamStatement =
				connection.prepareStatement(countGroupsWithStreamSql);) {
			countGroupsWithStreamStatement.setLong(1, streamId);
			final ResultSet result = countGroupsWithStreamStatement.executeQuery();
			if (result.next()) {
				count = result.getLong("total");
			}
		}
		return count;
	}

	/**
	 * Same as countGroupsWithStream, but keyed on group_id, with the group verified first.
	 */
	public long countStreamsOfGroup(final long groupId) throws GroupDoesNotExistException, SQLException{
		verifyIsGroup(groupId);

		long count = 0;
		final String countStreamsOfGroupSql =
				"SELECT COUNT(*) AS total FROM " + GROUP_STREAM_TABLE
				+ " WHERE group_id = ?";
		try (PreparedStatement countStreamsOfGroupStatement =
				connection.prepareStatement(countStreamsOfGroupSql);) {
			countStreamsOfGroupStatement.setLong(1, groupId);
			final ResultSet result = countStreamsOfGroupStatement.executeQuery();
			if (result.next()) {
				count = result.getLong("total");
			}
		}
		return count;
	}

	/**
	 * There is no IF EXISTS, so dropping a table that is absent throws SQLException.
	 */
	public void dropGroupStreamTable() throws SQLException {
		final String dropTableSql = "DROP TABLE " + GROUP_STREAM_TABLE + ";";
		try (Statement statement = connection.createStatement();) {
			statement.execute(dropTableSql);
		}
	}


	/**
	 * Sends every queued insert, then clears the batch on success and on failure, so a later batch
	 * does not send these rows again. A failure is logged and rethrown. The result comes from
	 * checkBatchResult applied to the per-row update counts.
	 */
	public boolean executeAddStreamToGroupBatch() throws SQLException{
		try {
			final int[] updateCounts = addStreamToGroupPreparedStatement.executeBatch();
			addStreamToGroupPreparedStatement.clearBatch();
			return checkBatchResult(updateCounts);
		} catch (SQLException e) {
			logger.log(Level.SEVERE, null, e);
			addStreamToGroupPreparedStatement.clearBatch();
			throw e;
		}
	}

	/**
	 * There is no existence check here, so an unknown stream id gives an empty list.
	 */
	public List<Long> findGroupIdsWithStream(final long streamId) throws SQLException {
		final List<Long> groupIds = new ArrayList<>();
		final String findGroupIdsOfStreamSql =
				"SELECT group_id FROM " + GROUP_STREAM_TABLE
				+ " WHERE stream_id = ?";
		try (PreparedStatement findGroupIdsOfStreamStatement =
				connection.prepareStatement(findGroupIdsOfStreamSql);) {
			findGroupIdsOfStreamStatement.setLong(1, streamId);
			final ResultSet result = findGroupIdsOfStreamStatement.executeQuery();
			while (result.next()) {
				groupIds.add(result.getLong("group_id"));
			}
		}
		return groupIds;
	}

	/**
	 * The IN subquery returns each matching group_t row once, even when the same pair is linked
	 * twice. getNextGroups turns the rows into Group objects.
	 */
	public List<Group> findGroupsWithStream(final long streamId) throws StreamDoesNotExistException, SQLException{
		verifyIsStream(streamId);

		List<Group> groups = new ArrayList<>();
		final String findGroupsWithStreamIdSql =
				"SELECT * FROM group_t"
				+ " WHERE group_id"
				+ " IN (SELECT group_id FROM " + GROUP_STREAM_TABLE + " WHERE stream_id = ?)";
		try (PreparedStatement findGroupsWithStreamIdStatement =
				connection.prepareStatement(findGroupsWithStreamIdSql);) {
			findGroupsWithStreamIdStatement.setLong(1, streamId);
			final ResultSet result = findGroupsWithStreamIdStatement.executeQuery();
			groups = getNextGroups(result);
		}
		return groups;
	}

	/**
	 * Mirrors findGroupsWithStream: stream_t rows whose id is linked to the group, mapped by
	 * getNextStreams.
	 */
	public List<Stream> findStreamsOfGroup(final long groupId) throws GroupDoesNotExistException, SQLException{
		verifyIsGroup(groupId);

		List<Stream> streams = null;
		final String findStreamsByGroupIdSql =
				"SELECT * FROM stream_t"
				+ " WHERE stream_id"
				+ " IN (SELECT stream_id FROM " + GROUP_STREAM_TABLE + " WHERE group_id = ?)";
		try (PreparedStatement findStreamsByGroupIdStatement =
				connection.prepareStatement(findStreamsByGroupIdSql);) {
			findStreamsByGroupIdStatement.setLong(1, groupId);
			final ResultSet result = findStreamsByGroupIdStatement.executeQuery();
			streams = getNextStreams(result);
		}
		return streams;
	}

	/**
	 * Loads the CSV as a resource found relative to the GroupDao class, not from the file system.
	 */
	public void importGroupStreamTable()
			throws GroupAlreadyHasStreamException, GroupDoesNotExistException, StreamDoesNotExistException, IOException, SQLException {
		logger.info("Importing " + GROUP_STREAM_TABLE_CSV);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				GroupDao.class.getResourceAsStream(GROUP_STREAM_TABLE_CSV)));
		insertGroupStreamCsv(reader);
	}

	/**
	 * Reads group_stream_t.csv from the given directory. FileReader throws FileNotFoundException
	 * when the file is missing, before any row is inserted.
	 */
	public void importGroupStreamTable(final File importDirectory) throws GroupAlreadyHasStreamException, GroupDoesNotExistException,
			StreamDoesNotExistException, IOException, SQLException{
		logger.info("Importing " + GROUP_STREAM_TABLE_CSV);
		BufferedReader reader = new BufferedReader(new FileReader(new File(importDirectory, GROUP_STREAM_TABLE_CSV)));
		insertGroupStreamCsv(reader);
	}

	/**
	 * Both ids are verified first, so an unknown id throws instead of returning false. SELECT 1
	 * only checks whether a row exists, so result.next() gives the answer.
	 */
	public boolean isStreamOfGroup(final long groupId, final long streamId)
			throws GroupDoesNotExistException, StreamDoesNotExistException, SQLException{
		verifyIsGroup(groupId);
		verifyIsStream(streamId);

		boolean doesExist = false;
		final String doesExistSql =
				"SELECT 1 FROM " + GROUP_STREAM_TABLE
				+ " WHERE group_id = ? AND stream_id = ?";
		try (PreparedStatement doesExistStatement = connection.prepareStatement(doesExistSql);) {
			doesExistStatement.setLong(1, groupId);
			doesExistStatement.setLong(2, streamId);
			final ResultSet result = doesExistStatement.executeQuery();
			doesExist = result.next();
		}
		return doesExist;
	}

	/**
	 * Must run before any batch method; newInstance calls it.
	 */
	protected void prepareStatements() throws SQLException {
		addStreamToGroupPreparedStatement = connection.prepareStatement(addStreamToGroupSql);
	}

	/**
	 * The link is checked first, so a missing pair throws GroupDoesNotHaveStreamException before
	 * the DELETE runs. The DELETE removes every row with this pair, duplicates included.
	 */
	public boolean removeStreamFromGroup(final long groupId, final long streamId)
			throws GroupDoesNotExistException, GroupDoesNotHaveStreamException, StreamDoesNotExistException, SQLException {
		verifyIsGroup(groupId);
		verifyIsStream(streamId);
		verifyIsStreamOfGroup(groupId, streamId);

		int updateCount = 0;
		final String removeStreamFromGroupSql =
				"DELETE FROM " + GROUP_STREAM_TABLE
				+ " WHERE group_id = ? AND stream_id = ?";
		try (PreparedStatement removeStreamFromGroupStatement =
				connection.prepareStatement(removeStreamFromGroupSql);) {
			removeStreamFromGroupStatement.setLong(1, groupId);
			removeStreamFromGroupStatement.setLong(2, streamId);
			updateCount = removeStreamFromGroupStatement.executeUpdate();
			// Throws if the DELETE matched nothing, for example when the row was removed between
			// the check and the delete.
			if (updateCount == 0) {
				throw new GroupDoesNotHaveStreamException();
			}
		}
		return updateCount != 0;
	}

	/**
	 * Removes all links of the stream. Returns false, with no exception, when the stream had none.
	 */
	public boolean removeStreamFromGroups(final long streamId) throws StreamDoesNotExistException, SQLException {
		verifyIsStream(streamId);

		int updateCount = 0;
		final String removeStreamFromGroupsSql =
				"DELETE FROM " + GROUP_STREAM_TABLE
				+ " WHERE stream_id = ?";
		try (PreparedStatement removeStreamFromGroupsStatement =
				connection.prepareStatement(removeStreamFromGroupsSql);) {
			removeStreamFromGroupsStatement.setLong(1, streamId);
			updateCount = removeStreamFromGroupsStatement.executeUpdate();
		}
		return updateCount != 0;
	}

	/**
	 * Removes all links of the group. Returns false when the group had none.
	 */
	public boolean removeStreamsFromGroup(final long groupId) throws GroupDoesNotExistException, SQLException {
		verifyIsGroup(groupId);

		int updateCount = 0;
		final String removeStreamsFromGroupSql =
				"DELETE FROM " + GROUP_STREAM_TABLE
				+ " WHERE group_id = ?";
		try (PreparedStatement removeStreamsFromGroupStatement =
				connection.prepareStatement(removeStreamsFromGroupSql);) {
			removeStreamsFromGroupStatement.setLong(1, groupId);
			updateCount = removeStreamsFromGroupStatement.executeUpdate();
		}
		return updateCount != 0;
	}

	/**
	 * The parameter order follows the column list in addStreamToGroupSql: 1 is group_id, 2 is
	 * stream_id. The single-insert and batch paths both use it.
	 */
	public void setAddStreamToGroupStatement(final PreparedStatement statement, final long groupId, final long streamId)
			throws SQLException{
		statement.setLong(1, groupId);
		statement.setLong(2, streamId);
	}

	/**
	 * Builds a new GroupDao on the same connection each time, and the check itself runs there.
	 */
	protected void verifyIsGroup(final long id) throws GroupDoesNotExistException, SQLException{
		final GroupDao groupDao = new GroupDao(connection);
		groupDao.verifyIsGroup(id);
	}

	/**
	 * Throws when the pair is already linked. Through isStreamOfGroup it also throws for an
	 * unknown group or stream.
	 */
	public void verifyIsNotStreamOfGroup(final long groupId, final long streamId)
			throws GroupAlreadyHasStreamException, GroupDoesNotExistException, StreamDoesNotExistException, SQLException {
		if (isStreamOfGroup(groupId, streamId)) {
			throw new GroupAlreadyHasStreamException("Stream with id: " + Long.toString(streamId)
					+ " is alreay in group with id: " + groupId);
		}
	}

	/**
	 * Builds a new StreamDao on the same connection for each check.
	 */
	protected void verifyIsStream(final long streamId) throws StreamDoesNotExistException, SQLException{
		final StreamDao streamDao = new StreamDao(connection);
		streamDao.verifyIsStream(streamId);
	}

	/**
	 * The reverse of verifyIsNotStreamOfGroup: throws when the pair is not linked.
	 */
	public void verifyIsStreamOfGroup(final long groupId, final long streamId)
			throws GroupDoesNotExistException, GroupDoesNotHaveStreamException, StreamDoesNotExistException, SQLException {
		if (!isStreamOfGroup(groupId, streamId)) {
			throw new GroupDoesNotHaveStreamException("Stream with id: " + Long.toString(streamId)
					+ " is not in group with id: " + groupId);
		}
	}

	/**
	 * Hands the check to a new UserDao on the same connection.
	 */
	protected void verifyIsUser(final long id) throws UserDoesNotExistException, SQLException{
		final UserDao userDao = new UserDao(connection);
		userDao.verifyIsUser(id);
	}
}
