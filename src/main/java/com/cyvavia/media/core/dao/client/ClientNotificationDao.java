/*
 * Stores user notifications in notification_t and reads them back, with soft deletion through a
 * deleted flag instead of row removal. Inserts go either through createNotification, which
 * prepares a statement that returns the generated notification_id, or through a shared batch
 * statement made by prepareStatements and driven by addCreateNotificationBatch and
 * executeCreateNotificationBatch. Message type and status are stored as enum ordinals and turned
 * back into enums by getNotification and getNotifications, which the finders use to build
 * Notification objects. Update and delete first call verifyIsNotification, so a missing id raises
 * NotificationDoesNotExistException instead of silently changing nothing.
 */
package com.cyvavia.media.core.dao.client;

import com.cyvavia.media.core.dao.Dao;
import com.cyvavia.media.core.exception.NotificationDoesNotExistException;
import com.cyvavia.media.core.message.MessageType;
import com.cyvavia.media.core.pojo.notification.Notification;
import com.cyvavia.media.core.pojo.notification.NotificationStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientNotificationDao extends Dao {

    /**
     * The SQL strings in this class spell the table name out literally, so renaming the table
     * means changing them as well as this constant.
     */
    public static final String NOTIFICATION_TABLE = "notification_t";

    private static final Logger logger = Logger.getLogger(ClientNotificationDao.class.getName());

    protected final String createNotificationSql;
    protected PreparedStatement createNotificationPreparedStatement = null;

    protected ClientNotificationDao(Connection connection) {
        super(connection);

        // notification_id is left out so the table's AUTOINCREMENT assigns it; the six
        // placeholders follow the bind order in setCreateNotificationStatement.
        createNotificationSql = "INSERT INTO notification_t (owner_id, notification_type, details, received_time, notification_status, deleted) VALUES(?,?,?,?,?,?)";
    }

    public static void createNotificationTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // received_time is TEXT holding the formatted timestamp string, and deleted is an
            // integer flag where 0 means live and 1 means soft-deleted.
            statement.execute("CREATE TABLE IF NOT EXISTS notification_t ("
                    + "notification_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "owner_id INTEGER NOT NULL, "
                    + "notification_type INTEGER NOT NULL, "
                    + "details TEXT NOT NULL, "
                    + "received_time TEXT NOT NULL, "
                    + "notification_status INTEGER NOT NULL, "
                    + "deleted INTEGER NOT NULL"
                    + ");");
        }
    }

    /**
     * Advances the cursor once and maps only the first row, returning null when the result is
     * empty; the finders turn that null into NotificationDoesNotExistException. The deleted column
     * is not read, so the returned Notification does not show whether it was soft-deleted.
     */
    protected static Notification getNotification(ResultSet rs) throws SQLException {

        if (rs.next()) {
            long notificationId = rs.getLong("notification_id");
            long ownerId = rs.getLong("owner_id");
            // Stored ordinals are decoded by position, so reordering the MessageType or
            // NotificationStatus constants would change the meaning of rows already written.
            MessageType messageType = MessageType.fromOrdinal(rs.getShort("notification_type"));
            String messageDetail = rs.getString("details");
            String receivedTime = rs.getString("received_time");
            NotificationStatus notificationStatus = NotificationStatus.fromOrdinal(rs.getInt("notification_status"));

            return new Notification(notificationId, ownerId, messageType, messageDetail, receivedTime, notificationStatus);
        }

        return null;
    }

    /**
     * Same mapping as getNotification but over every row; an empty result gives an empty list,
     * never null.
     */
    protected static List<Notification> getNotifications(ResultSet rs) throws SQLException {
        List<Notification> notificationList = new ArrayList<>();
        while (rs.next()) {
            long notificationId = rs.getLong("notification_id");
            long ownerId = rs.getLong("owner_id");
            MessageType messageType = MessageType.fromOrdinal(rs.getShort("notification_type"));
            String messageDetail = rs.getString("details");
            String receivedTime = rs.getString("received_time");
            NotificationStatus notificationStatus = NotificationStatus.fromOrdinal(rs.getInt("notification_status"));

            notificationList.add(new Notification(notificationId, ownerId, messageType, messageDetail, receivedTime, notificationStatus));
        }

        return notificationList;
    }

    /**
     * Existence test that ignores the deleted flag, so a soft-deleted notification still counts as
     * present.
     */
    private boolean isNotification(long notificationId) throws SQLException {
        final String sql = "SELECT 1 FROM notification_t"
                + " WHERE notification_id = ?";
        final boolean rval;
        
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setLong(1, notificationId);
            // next() is true when at least one row matches the id.
            rval = preparedStatement.executeQuery().next();
        }
        
        return rval;
    }

    public static ClientNotificationDao newInstance(Connection connection) throws SQLException {
        // The constructor only stores the SQL; prepareStatements must run before any batch method,
        // since the shared statement starts as null.
        ClientNotificationDao notificationDao = new ClientNotificationDao(connection);
        notificationDao.prepareStatements();

        return notificationDao;
    }

    /**
     * Adds a create a new notification statement to the batch
     */
    public void addCreateNotificationBatch(long ownerId, MessageType messageType, String messageDetail, String receivedTime, NotificationStatus notificationStatus) throws SQLException {
        // Rows queued here go through a statement prepared without RETURN_GENERATED_KEYS, so their
        // generated ids are not handed back to the caller.
        this.setCreateNotificationStatement(this.createNotificationPreparedStatement, ownerId, messageType, messageDetail, receivedTime, notificationStatus);
        createNotificationPreparedStatement.addBatch();
    }

    /**
     * Clears the create notification statement batch.
     */
    public void clearCreateNotificationBatch() throws SQLException {
        createNotificationPreparedStatement.clearBatch();
    }

    /**
     * Creates a new notification received now and sets the initial status to unread
     */
    public Notification createNotification(long ownerId, MessageType messageType, String messageDetail) throws SQLException {

        // Fields are zero-padded and ordered from year down to second, so string comparison of
        // stored times matches chronological order; SimpleDateFormat formats in the JVM's default
        // time zone.
        String pattern = "yyyy.MM.dd.HH.mm.ss";
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        Date receivedTime = new Date();
        String rt = df.format(receivedTime);

        return this.createNotification(ownerId, messageType, messageDetail, rt, NotificationStatus.UNREAD);
    }

    /**
     * Inserts a notification and returns it with its generated id
     */
    public Notification createNotification(long ownerId, MessageType messageType, String messageDetail, String receivedTime, NotificationStatus notificationStatus) throws SQLException {
        // RETURN_GENERATED_KEYS is what makes getGeneratedKeys below yield the new
        // notification_id.
        try (PreparedStatement preparedStatement = connection.prepareStatement(createNotificationSql, Statement.RETURN_GENERATED_KEYS)) {
            this.setCreateNotificationStatement(preparedStatement, ownerId, messageType, messageDetail, receivedTime, notificationStatus);
            preparedStatement.executeUpdate();
            logger.fine(preparedStatement.toString());

            try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                // The returned Notification is built from the arguments plus the generated key,
                // not re-read from the table.
                if (generatedKeys.next()) {
                    return new Notification(generatedKeys.getLong(1), ownerId, messageType, messageDetail, receivedTime, notificationStatus);
                } else {
                    throw new SQLException("Creating Notification failed, no ID obtained.");
                }
            }
        }
    }

    /**
     * Deletes a notification by setting it's "deleted" status to true
     */
    public boolean deleteNotification(long notificationId) throws NotificationDoesNotExistException, SQLException {

        // Checked first so an unknown id throws instead of returning false; an already-deleted
        // notification passes the check and is marked again.
        this.verifyIsNotification(notificationId);

        final String sql = "UPDATE notification_t"
                + " SET deleted = ?"
                + " WHERE notification_id = ?";
        final int rval;

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            // Soft delete: the flag is set to 1 and the row is kept, so the finders other than
            // findNotificationsByUserId still return it.
            preparedStatement.setInt(1, 1);
            preparedStatement.setLong(2, notificationId);

            rval = preparedStatement.executeUpdate();
            logger.fine(preparedStatement.toString());
        }

        // True when the UPDATE touched at least one row.
        return rval != 0;
    }

    /**
     * Executes all of the addCreateNotificationBatch statements added to the
     * batch.
     */
    public boolean executeCreateNotificationBatch() throws SQLException {
        final int[] rval;

        try {
            // Clearing in both branches keeps a failed batch from being re-sent with the next one;
            // the SQLException is logged and rethrown.
            rval = createNotificationPreparedStatement.executeBatch();
            createNotificationPreparedStatement.clearBatch();
            return this.checkBatchResult(rval);
        } catch (SQLException se) {
            logger.log(Level.SEVERE, null, se);
            createNotificationPreparedStatement.clearBatch();
            throw se;
        }
    }

    /**
     * Returns the last notification inserted into the Notification table
     *
     * @throws NotificationDoesNotExistException if the table holds no notification
     */
    public Notification findNotificationByMostRecent() throws NotificationDoesNotExistException, SQLException {
        // Most recent means the highest notification_id, which follows insertion order under
        // AUTOINCREMENT rather than received_time; soft-deleted rows are included.
        final String sql = "SELECT * FROM  notification_t"
                + " ORDER BY notification_id DESC LIMIT 1";
        final Notification notification;

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            notification = getNotification(preparedStatement.executeQuery());
        }

        if (notification == null) {
            throw new NotificationDoesNotExistException("Did not find most recent notification");
        } else {
            return notification;
        }
    }

    /**
     * returns a notification if it exists
     *
     * @throws NotificationDoesNotExistException if there is no notification with this id
     */
    public Notification findNotificationByNotificationId(long notificationId) throws NotificationDoesNotExistException, SQLException {
        final String sql = "SELECT * FROM notification_t"
                + " WHERE notification_id = ?";
        final Notification notification;

        // Soft-deleted rows are not filtered out here.
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setLong(1, notificationId);
            notification = getNotification(preparedStatement.executeQuery());
        }

        if (notification == null) {
            throw new NotificationDoesNotExistException("Did not find notification");
        } else {
            return notification;
        }
    }

    /**
     * Returns a list of all non-deleted notifications that are associated with the user
     * identified by ownerId
     */
    public List<Notification> findNotificationsByUserId(long ownerId) throws SQLException {
        final String sql = "SELECT * FROM notification_t"
                + " WHERE owner_id = ?"
                + " AND deleted = ?";
        final List<Notification> notifications = new ArrayList<>();

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setLong(1, ownerId);
            // Binding 0 excludes soft-deleted rows; an owner with no live notifications yields an
            // empty list.
            preparedStatement.setInt(2, 0);

            notifications.addAll(getNotifications(preparedStatement.executeQuery()));            
        }

        return notifications;
    }

    protected void prepareStatements() throws SQLException {
        // Unlike the statement in createNotification, this one has no generated-keys flag; it is
        // reused for every batch row.
        createNotificationPreparedStatement = connection.prepareStatement(createNotificationSql);
    }

    public void setCreateNotificationStatement(PreparedStatement preparedStatement, long ownerId, MessageType messageType, String messageDetail, String receivedTime, NotificationStatus notificationStatus) throws SQLException {
        preparedStatement.setLong(1, ownerId);
        // Stores ordinals rather than names, matching the fromOrdinal decoding in getNotification;
        // every new row starts with deleted set to 0.
        preparedStatement.setInt(2, messageType.ordinal());
        preparedStatement.setString(3, messageDetail);
        preparedStatement.setString(4, receivedTime);
        preparedStatement.setInt(5, notificationStatus.ordinal());
        preparedStatement.setInt(6, 0);
    }

    /**
     * Updates the NotificationStatus for the notification identified by
     * notificationId
     */
    public boolean updateNotification(long notificationId, NotificationStatus notificationStatus) throws NotificationDoesNotExistException, SQLException {
        this.verifyIsNotification(notificationId);

        // Only the status column is set; owner, details, time and the deleted flag keep their
        // values.
        String sql = "UPDATE notification_t"
                + " SET notification_status = ?"
                + " WHERE notification_id = ?";
        final int rval;

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setInt(1, notificationStatus.ordinal());
            preparedStatement.setLong(2, notificationId);

            rval = preparedStatement.executeUpdate();
            logger.fine(preparedStatement.toString());
        }

        return rval != 0;
    }

    public void verifyIsNotification(long notificationId) throws NotificationDoesNotExistException, SQLException {
        // Shared precondition for updateNotification and deleteNotification; because it relies on
        // isNotification, soft-deleted ids pass.
        if (!this.isNotification(notificationId)) {
            throw new NotificationDoesNotExistException("Notification with id: " + notificationId + " does not exist.");
        }
    }
      
}
