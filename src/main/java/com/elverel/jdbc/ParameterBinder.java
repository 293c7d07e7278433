/*
 * Picks one binder for each prepared-statement parameter from the type the statement's parameter
 * metadata reports. Each call to bindParameter then consumes exactly one value from a
 * ColumnSource: its null flag first, then the value itself when present.
 */
package com.elverel.jdbc;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Binds the next value of a column to one parameter of a prepared statement.
 * One subclass a family of parameter types.
 */
abstract class ParameterBinder {
    /**
     * These three fields are filled in by newInstance after construction; the subclasses
     * themselves are built empty.
     */
    PreparedStatement statement;
    int parameterIndex;
    int sqlType;

    /**
     * The index is 1-based, as in JDBC, and is used both for reading metadata and for binding.
     */
    static ParameterBinder newInstance(PreparedStatement statement, ParameterMetaData metadata, int index)
            throws SQLException {
        int type = metadata.getParameterType(index);
        ParameterBinder binder;
        switch (type) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                binder = new IntParameterBinder();
                break;
            case Types.BIGINT:
                binder = new LongParameterBinder();
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            // DECIMAL and NUMERIC parameters are bound as doubles too, through setDouble.
            case Types.DECIMAL:
            case Types.NUMERIC:
                binder = new DoubleParameterBinder();
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                binder = new BooleanParameterBinder();
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                binder = new StringParameterBinder();
                break;
            case Types.DATE:
                binder = new DateParameterBinder();
                break;
            case Types.TIME:
                binder = new TimeParameterBinder();
                break;
            case Types.TIMESTAMP:
                binder = new TimestampParameterBinder();
                break;
            // Any other reported type, for example BLOB or ARRAY, fails here, before any value is
            // read.
            default:
                throw new SQLException(String.format("Parameter %d has the type %s (%d), which cannot be inserted.",
                        index, metadata.getParameterTypeName(index), type));
        }
        binder.statement = statement;
        binder.parameterIndex = index;
        // The metadata type is kept so that a NULL can be bound with the parameter's own SQL type.
        binder.sqlType = type;
        return binder;
    }

    /**
     * Reading the null flag first is required: each value in the column starts with that flag. For
     * a NULL nothing follows it, so nothing more is read. The next call then starts at the next
     * value's flag.
     */
    void bindParameter(ColumnSource columnSource) throws Exception {
        if (columnSource.isNull()) {
            statement.setNull(parameterIndex, sqlType);
        } else {
            bindParameterNonNull(columnSource);
        }
    }

    abstract void bindParameterNonNull(ColumnSource columnSource) throws Exception;
}
