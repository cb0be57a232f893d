/*
 * Server-side schema and data loading on top of the shared Database lifecycle. createTables builds
 * nine tables through server-specific DAOs for the group, stream, user and archive tables and
 * shared DAOs for the others. dropTables drops eight tables through shared DAO instances built per
 * table from the caller's connection. Two import paths fill the tables from CSV: one reads from a
 * caller-given directory and also imports the about table, while the other uses each DAO's
 * no-argument import.
 */
package com.cyvavia.media.core.database;

import com.cyvavia.media.core.dao.AboutDao;
import com.cyvavia.media.core.dao.ArchiveDao;
import com.cyvavia.media.core.dao.GroupArchiveDao;
import com.cyvavia.media.core.dao.GroupDao;
import com.cyvavia.media.core.dao.GroupMemberDao;
import com.cyvavia.media.core.dao.GroupStreamDao;
import com.cyvavia.media.core.dao.StreamConsumerDao;
import com.cyvavia.media.core.dao.StreamDao;
import com.cyvavia.media.core.dao.UserDao;
import com.cyvavia.media.core.dao.server.ServerArchiveDao;
import com.cyvavia.media.core.dao.server.ServerGroupDao;
import com.cyvavia.media.core.dao.server.ServerStreamDao;
import com.cyvavia.media.core.dao.server.ServerUserDao;
import com.cyvavia.media.core.exception.GroupAlreadyExistsException;
import com.cyvavia.media.core.exception.GroupAlreadyHasMemberException;
import com.cyvavia.media.core.exception.GroupAlreadyHasStreamException;
import com.cyvavia.media.core.exception.GroupDoesNotExistException;
import com.cyvavia.media.core.exception.StreamAlreadyHasConsumerException;
import com.cyvavia.media.core.exception.StreamDoesNotExistException;
import com.cyvavia.media.core.exception.UserAlreadyExistsException;
import com.cyvavia.media.core.exception.UserDoesNotExistException;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public class ServerDatabase extends Database {

    /**
     * Stores the subprotocol for the base class, which puts it into the JDBC URL.
     */
    public ServerDatabase(final String subprotocol) {
        super(subprotocol);
    }

    /**
     * The calls are static and run in this order, which differs from the client schema in placing
     * the user and archive tables later; the first SQLException ends the sequence without removing
     * earlier tables.
     */
    @Override
    public void createTables(final Connection connection) throws SQLException {
        AboutDao.createAboutTable(connection);
        ServerGroupDao.createGroupTable(connection);
        GroupMemberDao.createGroupMemberTable(connection);
        GroupStreamDao.createGroupStreamTable(connection);
        ServerStreamDao.createStreamTable(connection);
        StreamConsumerDao.createStreamConsumerTable(connection);
        ServerUserDao.createUserTable(connection);
        ServerArchiveDao.createArchiveTable(connection);
        GroupArchiveDao.createGroupArchiveTable(connection);
    }

    /**
     * A fresh DAO is built from the connection for each drop, so the steps share nothing but the
     * connection; a failure leaves the later tables in place.
     */
    @Override
    public void dropTables(final Connection connection) throws SQLException {
        GroupDao.newInstance(connection).dropGroupTable();
        GroupMemberDao.newInstance(connection).dropGroupMemberTable();
        GroupStreamDao.newInstance(connection).dropGroupStreamTable();
        StreamDao.newInstance(connection).dropStreamTable();
        ArchiveDao.newInstance(connection).dropArchiveTable();
        GroupArchiveDao.newInstance(connection).dropGroupArchiveTable();
        StreamConsumerDao.newInstance(connection).dropStreamConsumerTable();
        UserDao.newInstance(connection).dropUserTable();
    }

    /**
     * Imports the about table and then the user, group, group-member, group-stream, stream and
     * stream-consumer tables, in that order. Each DAO reads its own data from the given directory.
     * Any of the declared exceptions thrown by one step stops the rest, and rows imported by
     * earlier steps are not undone here.
     */
    @Override
    public void importCustomCsv(final Connection connection, final File directory)
            throws GroupAlreadyExistsException, GroupAlreadyHasMemberException, GroupAlreadyHasStreamException,
                    GroupDoesNotExistException, StreamAlreadyHasConsumerException, StreamDoesNotExistException,
                    UserAlreadyExistsException, UserDoesNotExistException, IOException, SQLException {
        // The about import takes no directory, so its rows do not come from the caller's
        // directory.
        AboutDao.newInstance(connection).importAboutTable();
        ServerUserDao.newInstance(connection).importUserTable(directory);
        ServerGroupDao.newInstance(connection).importGroupTable(directory);
        GroupMemberDao.newInstance(connection).importGroupMemberTable(directory);
        GroupStreamDao.newInstance(connection).importGroupStreamTable(directory);
        ServerStreamDao.newInstance(connection).importStreamTable(directory);
        StreamConsumerDao.newInstance(connection).importStreamConsumerTable(directory);
    }

    /**
     * Same six table imports in the same order as importCustomCsv, but through each DAO's
     * no-argument import, and without the about table.
     */
    @Override
    public void importTestCsv(final Connection connection)
            throws GroupAlreadyExistsException, GroupAlreadyHasMemberException, GroupAlreadyHasStreamException,
                    GroupDoesNotExistException, StreamAlreadyHasConsumerException, StreamDoesNotExistException,
                    UserAlreadyExistsException, UserDoesNotExistException, IOException, SQLException {
        // Users and groups come first, before the member, stream and consumer rows are imported.
        ServerUserDao.newInstance(connection).importUserTable();
        ServerGroupDao.newInstance(connection).importGroupTable();
        GroupMemberDao.newInstance(connection).importGroupMemberTable();
        GroupStreamDao.newInstance(connection).importGroupStreamTable();
        ServerStreamDao.newInstance(connection).importStreamTable();
        StreamConsumerDao.newInstance(connection).importStreamConsumerTable();
    }

}
