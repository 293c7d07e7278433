/*
 * Maps a JDBC type code, and sometimes the driver's type name, to the kind of value used when a
 * column is serialized.
 */
package com.elverel.data;

import java.sql.Types;

/**
 * Protocol buffer type.
 */
public enum ProtobufType {
    UNKNOWN, BOOL, LONG, DOUBLE, STRING, TIMESTAMP, TIMESTAMP_TZ, DATE, TIME, TIME_TZ, DECIMAL, CHAR,

    ORACLE_SPATIAL, WKB;

    /**
     * Convert an SQL type to a protocol buffer type.
     *
     * @param sqlType SQL type
     * @param typeName database-specific type name
     *
     * @see java.sql.Types
     */
    public static ProtobufType fromSQLType(int sqlType, String typeName) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.NCHAR:
                return CHAR;
            case Types.BIT:
            case Types.BOOLEAN:
                return BOOL;
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return LONG;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                return DOUBLE;
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            // Binary types also become STRING unless they are spatial, and addValue reads them
            // with getString.
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.OTHER:
                // The type name decides between WKB and STRING for this whole group of codes.
                if (SpatialUtility.isPgSpatial(typeName))
                    return WKB;
                else
                    return STRING;
            case Types.TIMESTAMP:
                return TIMESTAMP;
            case Types.DATE:
                return DATE;
            case Types.TIME:
                return TIME;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DECIMAL;
            case Types.STRUCT:
            case Types.ARRAY:
                // A STRUCT or ARRAY that isn't SDO geometry returns UNKNOWN; Binding then logs a
                // warning and uses STRING.
                if (SpatialUtility.isSdoGeometry(typeName))
                    return ORACLE_SPATIAL;
                else
                    return UNKNOWN;
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return TIMESTAMP_TZ;
            case Types.TIME_WITH_TIMEZONE:
                return TIME_TZ;
            default:
                // These names are matched exactly and with case sensitivity, for drivers that
                // report time zone types under a different code. typeName must be non-null here.
                if (typeName.equals("TIMESTAMP WITH TIME ZONE")) {
                    return TIMESTAMP_TZ;
                } else if (typeName.equals("TIME WITH TIME ZONE")) {
                    return TIME_TZ;
                } else {
                    return UNKNOWN;
                }
        }
    }
}
