/*
 * Creates the group_t table and inserts groups with database-assigned ids, refusing names already
 * stored. createGroup checks the name before inserting. The CSV import reads group_t.csv from the
 * classpath or a given directory and calls createGroup once per line with owner id -1.
 */
package com.cyvavia.media.core.dao.server;

import com.cyvavia.media.core.dao.GroupDao;
import com.cyvavia.media.core.exception.GroupAlreadyExistsException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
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
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerGroupDao extends GroupDao {

    private static final Logger logger = Logger.getLogger(ServerGroupDao.class.getName());

    protected ServerGroupDao(Connection connection) {
        super(connection);
    }

    /**
     * group_id uses AUTOINCREMENT and is read back by createGroup; name has no unique constraint,
     * so uniqueness rests on createGroup's lookup.
     */
    public static void createGroupTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS group_t "
                    + "(group_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                            + "owner_id INTEGER NOT NULL, "
                            + "name TEXT NOT NULL"
                    + ");");
        }
    }

    private void insertGroupTableCsv(BufferedReader reader) throws GroupAlreadyExistsException, IOException, SQLException {
        String line;
        // find locates the first run of non-comma characters, so only the first field is used: for
        // "staff,extra" the name is "staff", and for ",staff" it is also "staff". A line that is
        // empty or holds only commas is logged and skipped.
        Pattern pattern = Pattern.compile("([^,]+)");
        try {
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find() && matcher.groupCount() == 1) {
                    String name = matcher.group(1);
                    // A name already stored throws GroupAlreadyExistsException, which stops the
                    // rest of the import; the finally block still closes the reader.
                    createGroup(-1, name);
                    logger.fine("Imported Group: " + line);
                } else {
                    logger.fine("Unknown group: " + line);
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * The constructor is protected, so instances come from here with the base statements prepared.
     */
    public static ServerGroupDao newInstance(Connection connection) throws SQLException {
        ServerGroupDao dao = new ServerGroupDao(connection);
        dao.prepareStatements();
        return dao;
    }

    /**
     * A normal return from findGroupByGroupName means the name is taken, and the exception carries
     * that group's id; only GroupDoesNotExistException lets the insert go ahead. The returned
     * Group holds the generated group_id.
     */
    public Group createGroup(long ownerId, String name) throws GroupAlreadyExistsException, SQLException {
        try {
            Group group = findGroupByGroupName(name);
            throw new GroupAlreadyExistsException("Group with name:" + name + " already exists.", group.getId());
        } catch (GroupDoesNotExistException ex) {
            // no such group yet, so it can be inserted
        }

        try (PreparedStatement preparedStatement = connection.prepareStatement("INSERT INTO group_t (owner_id, name) VALUES(?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            preparedStatement.setLong(1, ownerId);
            preparedStatement.setString(2, name);
            preparedStatement.executeUpdate();
            logger.fine(preparedStatement.toString());
            try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    return new Group(generatedKeys.getLong(1), ownerId, name);
                } else {
                    throw new SQLException("Creating Group failed, no ID obtained.");
                }
            }
        }
    }

    public void importGroupTable() throws GroupAlreadyExistsException, IOException, SQLException {
        logger.fine("Importing group_t.csv");
        // The resource name is resolved relative to GroupDao's package.
        insertGroupTableCsv(new BufferedReader(new InputStreamReader(GroupDao.class.getResourceAsStream("group_t.csv"))));
    }

    public void importGroupTable(File path) throws GroupAlreadyExistsException, IOException, SQLException {
        logger.fine("Importing group_t.csv");
        // Reads group_t.csv inside the given directory.
        insertGroupTableCsv(new BufferedReader(new FileReader(new File(path, "group_t.csv"))));
    }

    @Override
    protected void prepareStatements() throws SQLException {
        super.prepareStatements();
    }
}
