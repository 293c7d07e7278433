package com.elverel.jdbc;

import com.elverel.data.ProtobufType;

/**
 * The wire type of a column in the JSON metadata, written as its ordinal: the kind of
 * protobuf Value that the column's non-null values travel as.
 */
public enum JsonValueType {
  BOOL, INTEGER, DOUBLE, STRING, TIMESTAMP, DATE, TIME, LARGE_VALUE;

  // Follows the binding of ProtobufType.fromSQLType.
  public static JsonValueType getWireType(Integer sqlType) {
    // A column without a SQL type has no wire type, so null comes back rather than a guess.
    if (sqlType == null) {
      return null;
    }
    // This switch has no default, so a constant added to ProtobufType will not compile here until
    // it is given a wire type.
    return switch (ProtobufType.fromSQLType(sqlType, "")) {
      case BOOL -> BOOL;
      case LONG -> INTEGER;
      // Decimals go out as integers only when they have no fraction.
      case DOUBLE, DECIMAL -> DOUBLE;
      case TIMESTAMP -> TIMESTAMP;
      case DATE -> DATE;
      case TIME, TIME_TZ -> TIME;
      case ORACLE_SPATIAL, WKB -> LARGE_VALUE;
      // Text, timestamps with time zone (sent as text) and unknown types (bound as text).
      case CHAR, STRING, TIMESTAMP_TZ, UNKNOWN -> STRING;
    };
  }
}
