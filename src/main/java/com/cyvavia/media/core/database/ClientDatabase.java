/*
 * Client-side schema for the shared Database lifecycle, which sets the file and hands out a
 * connection. createTables builds ten tables on that connection, using client-specific DAOs for
 * the group, stream, archive, notification and user tables and the shared DAOs for the rest.
 * dropTables instead builds shared DAO instances bound to the connection and drops tables through
 * them, one instance per table.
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
import com.cyvavia.media.core.dao.client.ClientArchiveDao;
import com.cyvavia.media.core.dao.client.ClientGroupDao;
import com.cyvavia.media.core.dao.client.ClientNotificationDao;
import com.cyvavia.media.core.dao.client.ClientStreamDao;
import com.cyvavia.media.core.dao.client.ClientUserDao;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public class ClientDatabase extends Database {

    /**
     * The subprotocol is passed to the base class, which uses it only when building the JDBC URL
     * in connect.
     */
    public ClientDatabase(final String subprotocol) {
        super(subprotocol);
    }

    /**
     * The calls are static and run in the listed order; the first SQLException ends the sequence,
     * and tables made before it are not removed here.
     */
    @Override
    public void createTables(final Connection connection) throws SQLException {
        AboutDao.createAboutTable(connection);
        ClientGroupDao.createGroupTable(connection);
        GroupMemberDao.createGroupMemberTable(connection);
        GroupStreamDao.createGroupStreamTable(connection);
        ClientStreamDao.createStreamTable(connection);
        ClientArchiveDao.createArchiveTable(connection);
        GroupArchiveDao.createGroupArchiveTable(connection);
        StreamConsumerDao.createStreamConsumerTable(connection);
        ClientNotificationDao.createNotificationTable(connection);
        ClientUserDao.createUserTable(connection);
    }

    /**
     * Each line creates a new DAO instance from the same connection just to drop its table, so no
     * DAO state survives between steps; the first SQLException stops the remaining drops.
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

    @Override
    public void importCustomCsv(final Connection connection, final File directory) {
        throw new UnsupportedOperationException("ClientDatabase.importCsv() is not supported yet.");
    }

    @Override
    public void importTestCsv(final Connection connection) {
        throw new UnsupportedOperationException("ClientDatabase.importCsv() is not supported yet.");

    }

}
