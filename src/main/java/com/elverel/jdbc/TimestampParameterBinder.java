/*
 * Binds a non-null TIMESTAMP parameter from a long of microseconds since the epoch. For example,
 * 1500000 gives 1970-01-01 00:00:01.5 UTC.
 */
package com.elverel.jdbc;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.TimeZone;

class TimestampParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      // Microseconds since 1970-01-01 UTC.
      Timestamp value = Timestamp.from(Instant.EPOCH.plus(columnSource.getLong(), ChronoUnit.MICROS));
      // Passing a UTC calendar tells the driver to store the instant's UTC wall time.
      statement.setTimestamp(parameterIndex, value, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

}
