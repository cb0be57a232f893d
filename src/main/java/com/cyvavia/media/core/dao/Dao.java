package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.group.Group;
import com.cyvavia.media.core.pojo.queryplan.QueryPlan;
import com.cyvavia.media.core.pojo.sample.Sample;
import com.cyvavia.media.core.pojo.stream.Stream;
import com.cyvavia.media.core.pojo.stream.StreamStatus;
import com.cyvavia.media.core.pojo.user.User;
import com.cyvavia.media.core.pojo.user.UserStatus;
import com.cyvavia.media.core.track.TrackList;
import com.cyvavia.media.util.telemetry.Telemetry;
import com.cyvavia.media.util.telemetry.TelemetryBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class Dao {
	/**
	 * Shared with subclasses for every query they run; nothing in this class closes it, so the
	 * caller that supplied it owns its lifetime.
	 */
	protected final Connection connection;

	public Dao(final Connection connection) {
		this.connection = connection;
	}

	/**
	 * Prepares the DAO's statements on its connection; a DAO without statements keeps this no-op.
	 */
	protected void prepareStatements() throws SQLException {
	}

	/**
	 * Reads the row the cursor already points at without advancing it, so callers must have called
	 * next() first; platform_type must spell a PlatformType constant exactly or valueOf throws
	 * IllegalArgumentException, and track_list is always parsed as JSON with no empty-string
	 * fallback.
	 */
	protected static Archive getArchive(final ResultSet resultSet) throws SQLException {
		final long id = resultSet.getLong("archive_id");
		final long streamId = resultSet.getLong("stream_id");
		final String serializedTrackList = resultSet.getString("track_list");
		final String description = resultSet.getString("description");
		final PlatformType platformType = PlatformType.valueOf(resultSet.getString("platform_type"));
		final TrackList trackList = TrackList.fromJson(serializedTrackList);
		final long startTimeUs = resultSet.getLong("start_time");
		final long endTimeUs = resultSet.getLong("end_time");
		final long retentionTimeUs = resultSet.getLong("retention_time");
				
		return new Archive(id, streamId, description, platformType, trackList, startTimeUs, endTimeUs, retentionTimeUs);
	}
	
	protected static Group getGroup(final ResultSet resultSet) throws SQLException {
		final long groupId = resultSet.getLong("group_id");
		final long ownerId = resultSet.getLong("owner_id");
		final String name = resultSet.getString("name");
				
		return new Group(groupId, ownerId, name);
	}
	
	/**
	 * Advances exactly one row: returns the mapped archive, or null when the result set has no
	 * further rows, so the caller can tell an empty result from a match.
	 */
	protected static Archive getNextArchive(final ResultSet resultSet) throws SQLException {
    	return resultSet.next() ? getArchive(resultSet) : null;		
	}
	
    /**
     * Drains every remaining row in cursor order; a query with no rows yields an empty list, never
     * null.
     */
    protected static List<Archive> getNextArchives(final ResultSet resultSet) throws SQLException {
        final List<Archive> archiveList = new ArrayList<>();

        while (resultSet.next()) {
        	archiveList.add(getArchive(resultSet));
        }
		
        return archiveList;
    }
	
	protected static Group getNextGroup(final ResultSet resultSet) throws SQLException {
    	return resultSet.next() ? getGroup(resultSet) : null;		
	}	

    protected static List<Group> getNextGroups(final ResultSet resultSet) throws SQLException {
        final List<Group> groupList = new ArrayList<>();

        while (resultSet.next()) {
        	groupList.add(getGroup(resultSet));
        }

        return groupList;
    }

    /**
     * Package-private, unlike the other readers; it maps the columns selectId, order, from and
     * detail of one row, and returns null when no row is left.
     */
    static QueryPlan getNextQueryPlan(final ResultSet resultSet) throws SQLException {
    	if (resultSet.next()) {
    		final long id = resultSet.getLong("selectId");
    		final long order = resultSet.getLong("order");
    		final long from = resultSet.getLong("from");
    		final String detail = resultSet.getString("detail");
    		return new QueryPlan(id, order, from, detail);
    	} else {
    		return null;
    	}
    }
    
	protected static Sample getNextSample(final ResultSet resultSet) throws SQLException {
    	return resultSet.next() ? getSample(resultSet) : null;		
	}
	
    protected static List<Sample> getNextSamples(final ResultSet resultSet) throws SQLException {
        final List<Sample> sampleList = new ArrayList<>();

        while (resultSet.next()) {
        	sampleList.add(getSample(resultSet));
        }
		
        return sampleList;
    }
	
    protected static Stream getNextStream(final ResultSet resultSet) throws SQLException {
    	return resultSet.next() ? getStream(resultSet) : null;		
	}	

    protected static List<Stream> getNextStreams(final ResultSet resultSet) throws SQLException {
        final List<Stream> streams = new ArrayList<>();

        while (resultSet.next()) {
        	streams.add(getStream(resultSet));
        }

        return streams;
    }
    
    protected static User getNextUser(final ResultSet resultSet) throws SQLException {
    	return resultSet.next() ? getUser(resultSet) : null;		
	}

    protected static List<User> getNextUsers(final ResultSet resultSet) throws SQLException {
        final List<User> userList = new ArrayList<>();

        while (resultSet.next()) {
        	userList.add(getUser(resultSet));
        }

        return userList;
    }
    
	/**
	 * The bytes column is read whole into a byte array, so each sample's payload sits in memory
	 * once mapped.
	 */
	protected static Sample getSample(final ResultSet resultSet) throws SQLException {
		final long id = resultSet.getLong("sample_id");
		final long timeStampUs = resultSet.getLong("timestamp_us");
		final int flags = resultSet.getInt("flags");
		final byte[] bytes = resultSet.getBytes("bytes");
				
		return new Sample(id, timeStampUs, flags, bytes);
	}    
	
	/**
	 * Unlike getArchive, empty track_list and telemetry strings are not parsed: they fall back to
	 * a new empty TrackList and a Telemetry built with default builder settings, while status must
	 * name a StreamStatus constant.
	 */
	protected static Stream getStream(final ResultSet resultSet) throws SQLException {
		final long id = resultSet.getLong("stream_id");
		final long producerId = resultSet.getLong("producer_id");
		final String description = resultSet.getString("description");
		final StreamStatus status = StreamStatus.valueOf(resultSet.getString("status"));
		final String serializedTrackList = resultSet.getString("track_list");
		final TrackList trackList = serializedTrackList.isEmpty() ? new TrackList() : TrackList.fromJson(serializedTrackList);
		final String serializedTelemetry = resultSet.getString("telemetry");
		final Telemetry telemetry =  serializedTelemetry.isEmpty() ?  new TelemetryBuilder().build() : Telemetry.fromJson(serializedTelemetry);
				
		return new Stream(id, producerId, description, status, trackList, telemetry);
	}
	
	/**
	 * created_date is kept as the stored string and not parsed into a date type; status must name
	 * a UserStatus constant.
	 */
	protected static User getUser(final ResultSet resultSet) throws SQLException {
    	final long uid = resultSet.getLong("user_id");
    	final String username = resultSet.getString("username");
    	final String createdDate = resultSet.getString("created_date");
    	final String displayName = resultSet.getString("display_name");
    	final UserStatus status = UserStatus.valueOf(resultSet.getString("status"));
    	
    	return new User(uid, username,createdDate, displayName, status);
	}
    
	/**
	 * Helper for building comma-separated SQL fragments: appendComma(true) gives "," and
	 * appendComma(false) gives "", so a caller can prefix every item after the first.
	 */
	protected String appendComma(boolean flag) {
		return flag ? "," : "";
	}
	
    /**
     * Only Statement.EXECUTE_FAILED marks a failure; counts of zero and SUCCESS_NO_INFO pass, and
     * an empty array returns true. For example {1, EXECUTE_FAILED, 1} stops at the second entry
     * and returns false.
     */
    public boolean checkBatchResult(int[] updCounts) {
    	// Check for failures
    	boolean success = true;
    	for (int i = 0; i < updCounts.length; i++) {
    		if (updCounts[i] == Statement.EXECUTE_FAILED) {
    			success = false;
    			break;
    		}
    	}
    	
    	return success;
    }
    
	public void upgrade_dropColumn(final String table, final String oldColumnName, final String newColumnName) throws SQLException {
		// the same statement as upgrade_renameColumn
		upgrade_renameColumn(table, oldColumnName, newColumnName);
	}
	
	/**
	 * No IF EXISTS clause, so dropping a missing table throws SQLException; the name goes through
	 * quoteIdentifier before being spliced in.
	 */
	public void upgrade_dropTable(final String table) throws SQLException {
		final String sql = "DROP TABLE " + quoteIdentifier(table) + ";";
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(sql);
		}
	}
	
	public boolean upgrade_hasColumn(final String table, final String column) throws SQLException {
		boolean result = false;

		final String sql = "SELECT COUNT(*) AS total FROM pragma_table_info(?) WHERE name = ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setString(1, table);
			preparedStatement.setString(2, column);
			// Not closed explicitly; closing the prepared statement at the end of the try block
			// closes it under JDBC rules.
			ResultSet rs = preparedStatement.executeQuery();

			if (rs.next()) {
				long columnCount = rs.getLong("total");
				if (columnCount > 0) {
					result = true;
				}
			}

			return result;
		}
	}

	/**
	 * Restricting to type = 'table' means views and indexes with the same name do not count as a
	 * match.
	 */
	public boolean upgrade_hasTable(final String table) throws SQLException {
		boolean result = false;

		final String sql = "SELECT COUNT(*) AS total FROM sqlite_master WHERE type = 'table' AND name = ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setString(1, table);
			ResultSet rs = preparedStatement.executeQuery();

			if (rs.next()) {
				long tableCount = rs.getLong("total");
				if (tableCount > 0) {
					result = true;
				}
			}

			return result;
		}
	}
	
	/**
	 * All three names are quoted, so identifiers with spaces or embedded double quotes still form
	 * a valid ALTER TABLE statement.
	 */
	public void upgrade_renameColumn(final String table, final String oldColumnName, final String newColumnName) throws SQLException {
		final String sql = "ALTER TABLE " + quoteIdentifier(table) + " RENAME COLUMN " + quoteIdentifier(oldColumnName) + " TO " + quoteIdentifier(newColumnName);
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(sql);
		}
	}

	/**
	 * Wraps the name in double quotes and doubles any embedded quote, e.g. my"col becomes
	 * "my""col", so the name cannot end the quoted identifier early.
	 */
	private static String quoteIdentifier(final String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
