/*
 * Maintains group_archive_t, the link table that records which archives belong to which groups,
 * and answers counts, lookups and removals over it. Each checked operation first confirms that the
 * group and archive exist through GroupDao and ArchiveDao on the same connection.
 * addArchiveToGroup also refuses a pair that is already linked, because the table itself has no
 * uniqueness rule. A second insert path batches rows through one prepared statement that
 * prepareStatements creates, which is why instances come from newInstance. Rows can also be
 * imported from a CSV of group and archive id pairs, read from the classpath or from a folder.
 */
package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.exception.ArchiveDoesNotExistException;
import com.cyvavia.media.core.exception.GroupAlreadyHasArchiveException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.GroupDoesNotHaveArchiveException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;
import com.cyvavia.media.core.pojo.archive.Archive;
import com.cyvavia.media.core.pojo.group.Group;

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

public class GroupArchiveDao extends Dao {
    private static final Logger logger = Logger.getLogger(GroupArchiveDao.class.getName());

	public static final String GROUP_ARCHIVE_TABLE = "group_archive_t";
	/**
	 * Name of the import file, looked up either beside GroupDao on the classpath or inside a
	 * caller-given folder.
	 */
	protected static final String GROUP_ARCHIVE_TABLE_CSV = GROUP_ARCHIVE_TABLE + ".csv";
	/**
	 * Same INSERT text as addArchiveToGroup uses, with parameter 1 the group id and parameter 2
	 * the archive id.
	 */
	protected final String addArchiveToGroupSql = "INSERT INTO " + GROUP_ARCHIVE_TABLE +  " (group_id, archive_id) VALUES(?,?)";
	/**
	 * Stays null until prepareStatements runs; every batch method dereferences it, so it needs an
	 * instance from newInstance.
	 */
	protected PreparedStatement addArchiveToGroupPreparedStatement = null;
		
	protected GroupArchiveDao(final Connection connection) {
		super(connection);
	}

	// ****************** C R E A T E  T A B L E ***************************
	public static void createGroupArchiveTable(final Connection connection) throws SQLException {
		// IF NOT EXISTS makes a repeat call leave an existing table untouched; with no unique
		// constraint on (group_id, archive_id), duplicate links are kept out only by
		// verifyIsNotArchiveOfGroup.
		try (Statement stmt = connection.createStatement()) {
			stmt.execute("CREATE TABLE IF NOT EXISTS " + GROUP_ARCHIVE_TABLE + " ("
					+ "group_archive_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " + "group_id INTEGER NOT NULL, "
					+ "archive_id INTEGER NOT NULL" + ");");
		}
	}	
	
	private void insertGroupArchiveCsv(BufferedReader bufferedReader) throws ArchiveDoesNotExistException, GroupAlreadyHasArchiveException, GroupDoesNotExistException, IOException, SQLException  {
	     String line;
	     // find() accepts the first "digits, optional spaces, digits" run anywhere in a line, so
	     // "3, 17" calls addArchiveToGroup(3, 17), while a line with no such run, such as a text
	     // header, is skipped without a log entry.
	     Pattern p = Pattern.compile("(\\d+),\\s*(\\d+)");  

	     try {
	       while ((line = bufferedReader.readLine()) != null)   {
	         Matcher m = p.matcher(line);
	         if(m.find())  {
	            // parseInt limits both ids to int range; any checked failure, such as an
	            // already-linked pair, aborts the rest of the file, and the rows inserted before
	            // it are not undone here.
	            addArchiveToGroup(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
	            logger.info("Imported group archive: " + line );	      
	         }  
	       }
	     } finally {
	       // Closing in finally releases the file or resource stream even when an insert throws
	       // part way through.
	       bufferedReader.close();
	     }
	}
	
	public static GroupArchiveDao newInstance(Connection connection) throws SQLException {
		GroupArchiveDao groupArchiveDao = new GroupArchiveDao(connection);
		// Must run before any batch method, since it creates the shared batch statement.
		groupArchiveDao.prepareStatements();
		return groupArchiveDao;
	}	
	
	/**
	 * Only queues the row: there is no existence or duplicate check on this path, and nothing is
	 * written until executeAddArchiveToGroupBatch runs.
	 */
	public void addAddArchiveToGroupBatch(final long groupId, Archive archive) throws SQLException {
		setAddArchiveToGroupStatement(addArchiveToGroupPreparedStatement, groupId, archive.getId());
		addArchiveToGroupPreparedStatement.addBatch();
	}

	public boolean addArchiveToGroup(final long groupId, final long archiveId) throws ArchiveDoesNotExistException, GroupAlreadyHasArchiveException, GroupDoesNotExistException, SQLException {
		// Via isArchiveOfGroup this also confirms that both the group and the archive exist, so a
		// missing id throws before any insert.
		verifyIsNotArchiveOfGroup(groupId, archiveId);
		final String sql = "INSERT INTO " + GROUP_ARCHIVE_TABLE +  " (group_id, archive_id) VALUES(?,?)";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			setAddArchiveToGroupStatement(preparedStatement, groupId, archiveId);
			final int count = preparedStatement.executeUpdate();
			return (count != 0);
		}		
	}

	/**
	 * Discards queued rows that have not yet been executed, for a caller abandoning a partly built
	 * batch.
	 */
	public void clearAddArchiveToGroupBatch() throws SQLException {
		addArchiveToGroupPreparedStatement.clearBatch();
	}	

	public long countArchivesOfGroup(final long groupId) throws GroupDoesNotExistException, SQLException {
		verifyIsGroup(groupId);
		final String sql = "SELECT COUNT(*) AS total FROM " + GROUP_ARCHIVE_TABLE + " WHERE group_id = ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, groupId);
			final ResultSet resultSet = preparedStatement.executeQuery();
			// COUNT(*) always yields one row, so the 0 fallback only covers an unexpected empty
			// result; a group with no archives returns 0.
			return resultSet.next() ? resultSet.getLong("total") : 0;
		}		
	}

	/**
	 * Throws if the archive is missing rather than returning 0, so a zero count means an existing
	 * archive is in no group.
	 */
	public long countGroupsWithArchive(final long archiveId) throws ArchiveDoesNotExistException, SQLException {
		verifyIsArchive(archiveId);
		final String sql = "SELECT COUNT(*) AS total FROM " + GROUP_ARCHIVE_TABLE + " WHERE archive_id = ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, archiveId);
			final ResultSet resultSet = preparedStatement.executeQuery();
			return resultSet.next() ? resultSet.getLong("total") : 0;
		}		
	}

	// ****************** D R O P  T A B L E ***************************
	public void dropGroupArchiveTable() throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			// No IF EXISTS here, so a second call, or a call before createGroupArchiveTable,
			// throws SQLException.
			stmt.execute("DROP TABLE " + GROUP_ARCHIVE_TABLE + ";");
		}
	}
		
    public boolean executeAddArchiveToGroupBatch() throws SQLException {
     	boolean success = false;
    	// Executes the entire batch of commands 0 or more
      	try {	
      		int[] updCounts = addArchiveToGroupPreparedStatement.executeBatch();
      		// Clearing after both success and failure stops already-sent rows from being submitted
      		// again by the next execute call.
      		addArchiveToGroupPreparedStatement.clearBatch();
      		
    		// Returns false when any row reports EXECUTE_FAILED; rows the driver did apply are not
    		// rolled back by this method.
    		success = checkBatchResult(updCounts);     		
    	} catch (SQLException e) {
	        logger.log(Level.SEVERE, null, e);
	        addArchiveToGroupPreparedStatement.clearBatch();
	        throw e;
    	}
    	return success;
    }
    
	public List<Archive> findArchivesOfGroup(final long groupId) throws GroupDoesNotExistException, SQLException {
		verifyIsGroup(groupId);
		// Reads full archive_t rows so getNextArchives can map every column getArchive needs; a
		// group with no links yields an empty list.
		final String sql = "SELECT * FROM archive_t WHERE archive_id IN "
				+ "(SELECT archive_id FROM " + GROUP_ARCHIVE_TABLE + " WHERE group_id = ?)";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, groupId);
			final ResultSet resultSet = preparedStatement.executeQuery();
			return getNextArchives(resultSet);
		}
	}

	public List<Group> findGroupsWithArchive(final long archiveId) throws ArchiveDoesNotExistException, SQLException {
		verifyIsArchive(archiveId);
		final List<Group> userList = new ArrayList<>();
		// Group rows come from group_t and are mapped by getGroup, which reads group_id, owner_id
		// and name.
		final String sql = "SELECT * FROM group_t WHERE group_id IN "
				+ "(SELECT group_id FROM " + GROUP_ARCHIVE_TABLE + " WHERE archive_id = ?)";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, archiveId);
			final ResultSet resultSet = preparedStatement.executeQuery();
			return getNextGroups(resultSet);
		}
	}
	
	public void importGroupArchiveTable() throws ArchiveDoesNotExistException, GroupAlreadyHasArchiveException, GroupDoesNotExistException, IOException, SQLException  {
		logger.info("Importing " + GROUP_ARCHIVE_TABLE_CSV);
		// The relative name resolves against GroupDao's package on the classpath, not this
		// class's.
		insertGroupArchiveCsv(new BufferedReader(new InputStreamReader(GroupDao.class.getResourceAsStream(GROUP_ARCHIVE_TABLE_CSV))));
	}
	
	public void importGroupArchiveTable(File folder) throws ArchiveDoesNotExistException, GroupAlreadyHasArchiveException, GroupDoesNotExistException, IOException, SQLException  {
		logger.info("Importing " + GROUP_ARCHIVE_TABLE_CSV);
		insertGroupArchiveCsv(new BufferedReader(new FileReader(new File(folder, GROUP_ARCHIVE_TABLE_CSV))));
	}	

	/**
	 * Throws for a missing group or archive instead of answering false; any matching row,
	 * duplicates included, answers true.
	 */
	public boolean isArchiveOfGroup(final long groupId, final long archiveId) throws ArchiveDoesNotExistException, GroupDoesNotExistException, SQLException {
		verifyIsGroup(groupId);
		verifyIsArchive(archiveId);
		final String sql = "SELECT 1 FROM " + GROUP_ARCHIVE_TABLE + " WHERE group_id = ? AND archive_id = ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, groupId);
			preparedStatement.setLong(2, archiveId);
			final ResultSet rs = preparedStatement.executeQuery();
			return rs.next();
		}
	}
	
	protected void prepareStatements() throws SQLException {
		addArchiveToGroupPreparedStatement = connection.prepareStatement(addArchiveToGroupSql);		
	}
	
	/**
	 * The membership check throws GroupDoesNotHaveArchiveException before the delete, and the
	 * DELETE removes every matching row, so duplicate links of the pair all go.
	 */
	public boolean removeArchiveFromGroup(final long groupId, final long archiveId) throws ArchiveDoesNotExistException, GroupDoesNotExistException, GroupDoesNotHaveArchiveException, SQLException {
		verifyIsGroup(groupId);
		verifyIsArchive(archiveId);
		verifyIsArchiveOfGroup(groupId, archiveId);
		final String sql = "DELETE FROM " + GROUP_ARCHIVE_TABLE + " WHERE group_id = ? AND archive_id = ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, groupId);
			preparedStatement.setLong(2, archiveId);
			final int count = preparedStatement.executeUpdate();
			if (count == 0) {
				throw new GroupDoesNotHaveArchiveException();
			}
			return (count != 0);
		}			
	}
	
	/**
	 * Returns false when the existing archive was in no group; a missing archive throws instead.
	 */
	public boolean removeArchiveFromGroups(final long archiveId) throws ArchiveDoesNotExistException, SQLException {
		verifyIsArchive(archiveId);
		final String sql = "DELETE FROM " + GROUP_ARCHIVE_TABLE + " WHERE archive_id = ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, archiveId);
			final int count = preparedStatement.executeUpdate();
			return (count != 0);
		}		
	}	
	
	/**
	 * Clears every link of the group in one statement and returns false if it had none.
	 */
	public boolean removeArchivesFromGroup(final long groupId) throws GroupDoesNotExistException, SQLException {
		verifyIsGroup(groupId);
		final String sql = "DELETE FROM " + GROUP_ARCHIVE_TABLE + " WHERE group_id = ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setLong(1, groupId);
			final int count = preparedStatement.executeUpdate();
			return (count != 0);
		}		
	}
	
	/**
	 * Shared by the single insert and the batch path so both bind group id to parameter 1 and
	 * archive id to parameter 2.
	 */
	public void setAddArchiveToGroupStatement(final PreparedStatement preparedStatement, final long groupId, final long archiveId) throws SQLException {
		preparedStatement.setLong(1, groupId);
		preparedStatement.setLong(2, archiveId);
	}	

	protected void verifyIsArchive(final long archiveId) throws ArchiveDoesNotExistException, SQLException {
		// Builds a new ArchiveDao on the same connection for each check, through its constructor
		// rather than newInstance.
		new ArchiveDao(connection).verifyIsArchive(archiveId);
	}
	
	/**
	 * Adds the ids to the message; existence failures still surface from isArchiveOfGroup first.
	 */
	public void verifyIsArchiveOfGroup(final long groupId, final long archiveId) throws ArchiveDoesNotExistException, GroupDoesNotExistException, GroupDoesNotHaveArchiveException, SQLException {
		if (!isArchiveOfGroup(groupId, archiveId)) {
			throw new GroupDoesNotHaveArchiveException("Archive with id: " + Long.toString(archiveId) +" is not in group with id: " + groupId);
		}
	}
	
	protected void verifyIsGroup(final long groupId) throws GroupDoesNotExistException, SQLException {
		new GroupDao(connection).verifyIsGroup(groupId);
	}
	
	/**
	 * Used by addArchiveToGroup to keep a pair from being linked twice, because the table itself
	 * allows it.
	 */
	public void verifyIsNotArchiveOfGroup(final long groupId, final long archiveId) throws ArchiveDoesNotExistException, GroupAlreadyHasArchiveException, GroupDoesNotExistException, SQLException {
		if (isArchiveOfGroup(groupId, archiveId)) {
			throw new GroupAlreadyHasArchiveException("Archive with id: " + Long.toString(archiveId) +" is alreay in group with id: " + groupId);
		}
	}
		
	protected void verifyIsUser(final long uid) throws UserDoesNotExistException, SQLException {
		new UserDao(connection).verifyIsUser(uid);
	}
}
