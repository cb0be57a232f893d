/*
 * Holds the telemetry table's name constants and a factory that wraps one JDBC connection; it
 * prepares no statements and defines no queries of its own.
 */
package com.cyvavia.media.core.dao;

import java.sql.Connection;
import java.util.logging.Logger;

public class TelemetryDao extends Dao {

    public static final String TELEMETRY_TABLE = "telemetry_t";
    protected static final String TELEMETRY_TABLE_CSV = "telemetry_t.csv";
    private final static Logger logger = Logger.getLogger(TelemetryDao.class.getName());

    protected TelemetryDao(Connection con) {
        super(con);
    }

    /**
     * Empty, so newInstance only wraps the connection.
     */
    protected void prepareStatements() {
    }

    public static TelemetryDao newInstance(Connection con) {
        TelemetryDao telemetryDao = new TelemetryDao(con);
        telemetryDao.prepareStatements();
        return telemetryDao;
    }
}
