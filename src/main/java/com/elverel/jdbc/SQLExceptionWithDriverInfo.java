package com.elverel.jdbc;

import java.sql.SQLException;

/**
 * An SQLException of a driver, carrying the name and version of the driver that failed.
 */
public class SQLExceptionWithDriverInfo extends SQLException {
    private final String driverName;
    private final String driverVersion;

    public SQLExceptionWithDriverInfo(SQLException reason, String driverName, String driverVersion) {
        super(reason.getMessage(), reason.getSQLState(), reason.getErrorCode(), reason);
        this.driverName = driverName;
        this.driverVersion = driverVersion;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }
}
