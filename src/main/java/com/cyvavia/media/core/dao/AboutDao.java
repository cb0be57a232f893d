package com.cyvavia.media.core.dao;

import com.cyvavia.media.core.api.ApplicationType;
import com.cyvavia.media.core.api.PlatformType;
import com.cyvavia.media.core.model.ModelVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * The AboutDao class represents a data access object for the About table.
 * This is really a KeyValuePair table where:
 * <ul>
 * <li> key is a string</li>
 * <li> value is a string, int, or long</li>
 * </ul>
 * 
 */
public class AboutDao extends KeyValuePairDao {
    /**
     * The name of the table in the database.
     */
    public static final String ABOUT_TABLE = "about_t";

    /**
     * This CSV file contains data that will be imported into the About table.
     */
    protected static final String ABOUT_TABLE_CSV = "about_t.csv";

    /**
     * Contains the APPLICATION_TYPE.
     * Value is ApplicationType name or null
     */
    public static final String APPLICATION_TYPE_KEY = "ApplicationType";
    /**
     * Contains the model version.
     * Value is ModelVersion toString or null
     */
    public static final String MODEL_VERSION_KEY = "ModelVersion";
    /**
     * Contains the PLATFORM TYPE.
     * Value is Platformtype name or null
     */
    public static final String PLATFORM_TYPE_KEY = "PlatformType";

    private static final Logger logger = Logger.getLogger(AboutDao.class.getName());

    /**
     * Create an AboutDao to be used for accessing an About table in the database.
     * 
     * @param connection to the database.
     */
    protected AboutDao(Connection connection) {
        super(connection, ABOUT_TABLE);
    }

    // Table Management

    /**
     * Create a table as represented by an AboutDao class with the connection to the database.
     * 
     * @param connection to the database.
     * @throws SQLException if the table could not be created or already exists.
     */
    public static void createAboutTable(Connection connection) throws SQLException {
        KeyValuePairDao.createTable(connection, ABOUT_TABLE);
    }

    /**
     * Create an instance of the about table's data access object.
     * 
     * @param connection to the database.
     */
    public static AboutDao newInstance(Connection connection) {
        // The constructor is protected, so this is the way to get a usable instance.
        // prepareStatements runs even though it does nothing here.
        final AboutDao aboutDao = new AboutDao(connection);
        // return the about table with prepared statements
        aboutDao.prepareStatements();
        return aboutDao;
    }

    // CRUD

    /**
     * Create application type value.
     * 
     * @param applicationType is the enumeration to be added to this table.
     * @throws SQLException if a database error occurs.
     */
    public boolean createApplicationType(ApplicationType applicationType) throws SQLException {
        // The value is stored by constant name, which is what findApplicationType expects. A null
        // argument throws NullPointerException here before the database is touched.
        return createStringValue(APPLICATION_TYPE_KEY, applicationType.name());
    }

    /**
     * Create model version value.
     * 
     * @param modelVersion is the value to be added to this table
     * @throws SQLException if a database error occurs.
     */
    public boolean createModelVersion(ModelVersion modelVersion) throws SQLException {
        return createStringValue(MODEL_VERSION_KEY, modelVersion.toString());
    }

    /**
     * Create platform type value.
     * 
     * @param platformType is the enumeration to be added to this table
     * @throws SQLException if a database error occurs.
     */
    public boolean createPlatformType(PlatformType platformType) throws SQLException {
        // The value is stored by name() so findPlatformType can read it back with valueOf.
        return createStringValue(PLATFORM_TYPE_KEY, platformType.name());
    }

    /**
     * Delete the application type value.
     * 
     * @throws SQLException if a database error occurs.
     */
    public boolean deleteApplicationType() throws SQLException {
        // Once the key is removed, findApplicationType returns null.
        return deleteKeyValue(APPLICATION_TYPE_KEY);
    }

    /**
     * Delete the model version value.
     * 
     * @throws SQLException if a database error occurs.
     */
    public boolean deleteModelVersion() throws SQLException {
        return deleteKeyValue(MODEL_VERSION_KEY);
    }

    /**
     * Delete the platform type value.
     * 
     * @throws SQLException if a database error occurs.
     */
    public boolean deletePlatformType() throws SQLException {
        return deleteKeyValue(PLATFORM_TYPE_KEY);
    }

    /**
     * Drop the about table.
     * 
     * @throws SQLException if a database error occurs.
     */
    public void dropAboutTable() throws SQLException {
        dropTable();
    }

    /**
     * Find the application type
     * 
     * @return the retrieved value; null if it does not exist
     * @throws SQLException if a database error occurs.
     */
    public ApplicationType findApplicationType() throws SQLException {
        final String type = findStringValue(APPLICATION_TYPE_KEY);
        // valueOf needs the stored text to match a constant name exactly. If an ApplicationType
        // constant is renamed, older rows throw IllegalArgumentException here.
        return (type != null) ? ApplicationType.valueOf(type) : null;
    }

    /**
     * Find the model version
     * 
     * @return the retrieved value; null if it does not exist
     * @throws SQLException if a database error occurs.
     */
    public ModelVersion findModelVersion() throws SQLException {
        final String version = findStringValue(MODEL_VERSION_KEY);
        // The value is written with toString and read with fromString, so the two must round-trip
        // for a stored version to come back equal.
        return (version != null) ? ModelVersion.fromString(version) : null;
    }

    /**
     * Find the platform type
     * 
     * @return the retrieved value; null if it does not exist
     * @throws SQLException if a database error occurs.
     */
    public PlatformType findPlatformType() throws SQLException {
        final String type = findStringValue(PLATFORM_TYPE_KEY);
        // The stored text must be an exact PlatformType constant name, the same rule as
        // findApplicationType.
        return (type != null) ? PlatformType.valueOf(type) : null;
    }

    /**
     * Import the Comma Separated Value (CSV) file to the about table in the database.
     */
    public void importAboutTable() {
        importTable();
    }

    /**
     * There is nothing to prepare; all access in this class goes through the inherited key-value
     * methods.
     */
    @Override
    protected void prepareStatements() {
        // nothing at this time
    }

    /**
     * Update the application type value.
     * 
     * @param applicationType is the new value
     * @throws SQLException if a database error occurs.
     */
    public boolean updateApplicationType(ApplicationType applicationType) throws SQLException {
        // This writes the same name() form as create, so reads through valueOf keep working.
        return updateStringValue(APPLICATION_TYPE_KEY, applicationType.name());
    }

    /**
     * Update the model version value.
     * 
     * @param modelVersion is the new value
     * @throws SQLException if a database error occurs.
     */
    public boolean updateModelVersion(ModelVersion modelVersion) throws SQLException {
        // This uses toString, matching createModelVersion, so findModelVersion can parse the value
        // back.
        return updateStringValue(MODEL_VERSION_KEY, modelVersion.toString());
    }

    /**
     * Update the platform type value.
     * 
     * @param platformType is the new value
     * @throws SQLException if a database error occurs.
     */
    public boolean updatePlatformType(PlatformType platformType) throws SQLException {
        return updateStringValue(PLATFORM_TYPE_KEY, platformType.name());
    }
}
