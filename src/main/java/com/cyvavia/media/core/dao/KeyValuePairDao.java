/*
 * Keeps typed values under string keys in a single SQL table with one row per key, using the
 * connection passed up to Dao. The table has one column per storage type, and each typed method
 * touches only its own column: boolean, int and long go in integer_value, double and float go in
 * real_value, strings in text_value and byte arrays in blob_value. A key must first be inserted by
 * a create method. After that, update methods can change any column of the row and find methods
 * read one column back. Calling createTable before any other method ensures the table exists.
 */
package com.cyvavia.media.core.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public abstract class KeyValuePairDao extends Dao {

    private static final Logger logger = Logger.getLogger(KeyValuePairDao.class.getName());

    /**
     * The name is concatenated into every SQL string because identifiers cannot be bound as
     * parameters, so it must already be a valid table name. Only keys and values go through
     * placeholders.
     */
    protected final String tableName;

    public KeyValuePairDao(Connection connection, String tableName) {
        super(connection);
        this.tableName = tableName;
    }

    /**
     * This is static and takes its own connection, so the table can be created before any instance
     * exists. Because of IF NOT EXISTS, repeat calls leave an existing table and its rows
     * unchanged.
     */
    protected static void createTable(Connection connection, String tableName) throws SQLException {
        // key_name is the primary key, so the table holds at most one row per key. All the value
        // columns are nullable, and each create method fills only one of them.
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " ("
                + "key_name TEXT PRIMARY KEY NOT NULL,"
                + " blob_value BLOB,"
                + " integer_value INTEGER,"
                + " null_value NULL,"
                + " real_value REAL,"
                + " text_value TEXT"
                + ");";

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Each create method inserts a new row that has the key and one value column set, leaving the
     * other columns NULL. A second create on the same key, even one for a different type, breaks
     * the primary key and throws SQLException instead of returning false.
     */
    public boolean createBooleanValue(String key, boolean value) throws SQLException {
        String sql = "INSERT INTO " + tableName + " (key_name, integer_value) VALUES(?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql, Statement.NO_GENERATED_KEYS)) {
            pstmt.setString(1, key);
            pstmt.setBoolean(2, value);

            int result = pstmt.executeUpdate();
            // executeUpdate returns the affected row count, so true means the single insert took
            // effect.
            return result == 1;
        }
    }

    public boolean createBytesValue(String key, byte[] value) throws SQLException {
        String sql = "INSERT INTO " + tableName + " (key_name, blob_value) VALUES(?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql, Statement.NO_GENERATED_KEYS)) {
            pstmt.setString(1, key);
            pstmt.setBytes(2, value);

            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    /**
     * This shares real_value with createFloatValue, so for a given key only one of the two calls
     * can succeed.
     */
    public boolean createDoubleValue(String key, double value) throws SQLException {
        String sql = "INSERT INTO " + tableName + " (key_name, real_value) VALUES(?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql, Statement.NO_GENERATED_KEYS)) {
            pstmt.setString(1, key);
            pstmt.setDouble(2, value);

            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    /**
     * The float is bound with setFloat into a REAL column. findDoubleValue on the same key returns
     * the widened value, for example 0.1f reads back as about 0.10000000149.
     */
    public boolean createFloatValue(String key, float value) throws SQLException {
        String sql = "INSERT INTO " + tableName + " (key_name, real_value) VALUES(?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql, Statement.NO_GENERATED_KEYS)) {
            pstmt.setString(1, key);
            pstmt.setFloat(2, value);

            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    /**
     * This shares integer_value with the boolean and long setters. createIntValue("k", 5) followed
     * by findLongValue("k") returns 5L.
     */
    public boolean createIntValue(String key, int value) throws SQLException {
        String sql = "INSERT INTO " + tableName + " (key_name, integer_value) VALUES(?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql, Statement.NO_GENERATED_KEYS)) {
            pstmt.setString(1, key);
            pstmt.setInt(2, value);

            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    public boolean createLongValue(String key, long value) throws SQLException {
        String sql = "INSERT INTO " + tableName + " (key_name, integer_value) VALUES(?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql, Statement.NO_GENERATED_KEYS)) {
            pstmt.setString(1, key);
            pstmt.setLong(2, value);

            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    public boolean createStringValue(String key, String value) throws SQLException {
        String sql = "INSERT INTO " + tableName + " (key_name, text_value) VALUES(?, ?)";
        try (PreparedStatement pstmt = connection.prepareStatement(sql, Statement.NO_GENERATED_KEYS)) {
            pstmt.setString(1, key);
            pstmt.setString(2, value);

            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    /**
     * Deleting removes the whole row, so every typed value stored under the key goes with it. The
     * method returns false when no row had the key.
     */
    public boolean deleteKeyValue(String key) throws SQLException {
        String sql = "DELETE FROM " + tableName + " WHERE key_name = ?";
        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key);
            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    /**
     * Unlike createTable, this has no IF EXISTS clause, so dropping a table that does not exist
     * throws SQLException.
     */
    protected void dropTable() throws SQLException {
        String sql = "DROP TABLE " + tableName;
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Each find method returns null only when no row matches the key. When the row exists but the
     * column is NULL, JDBC primitive getters give their default. For example, after
     * createStringValue("k", "x"), findBooleanValue("k") returns false, not null.
     */
    public Boolean findBooleanValue(String key) throws SQLException {
        String sql = "SELECT integer_value FROM " + tableName + " WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key);
            ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                return resultSet.getBoolean("integer_value");
            }
            return null;
        }
    }

    public byte[] findBytesValue(String key) throws SQLException {
        String sql = "SELECT blob_value FROM " + tableName + " WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key);
            ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // getBytes returns null for a NULL column, so a null result here can mean either a
                // missing key or a key that has no blob value.
                byte[] value = resultSet.getBytes("blob_value");
                return value;
            }
            return null;
        }
    }

    public Double findDoubleValue(String key) throws SQLException {
        String sql = "SELECT real_value FROM " + tableName + " WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key);
            ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // getDouble returns 0.0 for a NULL real_value, so a key written only through
                // another type reads as 0.0 here.
                return resultSet.getDouble("real_value");
            }
            return null;
        }
    }

    public Float findFloatValue(String key) throws SQLException {
        String sql = "SELECT real_value FROM " + tableName + " WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key);
            ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // The REAL value is narrowed to float. A double stored with createDoubleValue can
                // lose precision, or become infinity if it is beyond float range.
                return resultSet.getFloat("real_value");
            }
            return null;
        }
    }

    public Integer findIntegerValue(String key) throws SQLException {
        String sql = "SELECT integer_value FROM " + tableName + " WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key);
            ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // getInt returns 0 for a NULL integer_value. A value stored by createLongValue
                // that is outside int range is narrowed by the driver, which may throw or
                // truncate.
                return resultSet.getInt("integer_value");
            }
            return null;
        }
    }

    public Long findLongValue(String key) throws SQLException {
        String sql = "SELECT integer_value FROM " + tableName + " WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key);
            ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // A stored boolean read here comes back as the integer the driver wrote for it,
                // typically 1 or 0.
                return resultSet.getLong("integer_value");
            }
            return null;
        }
    }

    public String findStringValue(String key) throws SQLException {
        String sql = "SELECT text_value FROM " + tableName + " WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, key);
            ResultSet resultSet = pstmt.executeQuery();
            if (resultSet.next()) {
                // getString returns null for a NULL text_value, so as with bytes, null covers both
                // a missing key and an unset column.
                return resultSet.getString("text_value");
            }
            return null;
        }
    }

    public void importTable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Each update changes one column of an existing row and never inserts. A key with no row gives
     * 0 affected rows and a false return, so new keys need a create call first.
     */
    public boolean updateBooleanValue(String key, boolean value) throws SQLException {
        String sql = "UPDATE " + tableName + " SET integer_value = ? WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setBoolean(1, value);
            pstmt.setString(2, key);
            int result = pstmt.executeUpdate();
            // Updates can set a column other than the one the row was created with. After
            // createIntValue("k", 5) and updateStringValue("k", "a"), the row holds both 5 and
            // "a".
            return result == 1;
        }
    }

    public boolean updateBytesValue(String key, byte[] value) throws SQLException {
        String sql = "UPDATE " + tableName + " SET blob_value = ? WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setBytes(1, value);
            pstmt.setString(2, key);
            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    public boolean updateDoubleValue(String key, double value) throws SQLException {
        String sql = "UPDATE " + tableName + " SET real_value = ? WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setDouble(1, value);
            pstmt.setString(2, key);
            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    /**
     * Like createFloatValue, this writes real_value, so it overwrites a value set by
     * createDoubleValue or updateDoubleValue for the same key.
     */
    public boolean updateFloatValue(String key, float value) throws SQLException {
        String sql = "UPDATE " + tableName + " SET real_value = ? WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setFloat(1, value);
            pstmt.setString(2, key);
            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    public boolean updateIntValue(String key, int value) throws SQLException {
        String sql = "UPDATE " + tableName + " SET integer_value = ? WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setInt(1, value);
            pstmt.setString(2, key);
            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    public boolean updateLongValue(String key, long value) throws SQLException {
        String sql = "UPDATE " + tableName + " SET integer_value = ? WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setLong(1, value);
            pstmt.setString(2, key);
            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

    /**
     * The value is bound with setString, so passing a null string sets text_value back to NULL,
     * and findStringValue then returns null.
     */
    public boolean updateStringValue(String key, String value) throws SQLException {
        String sql = "UPDATE " + tableName + " SET text_value = ? WHERE key_name = ?";

        try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
            pstmt.setString(1, value);
            pstmt.setString(2, key);
            int result = pstmt.executeUpdate();
            return result == 1;
        }
    }

}
