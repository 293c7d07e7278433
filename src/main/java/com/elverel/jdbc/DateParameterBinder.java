/*
 * Binds a non-null DATE parameter from a long count of seconds. For example, 86400 gives
 * 1970-01-02.
 */
package com.elverel.jdbc;

import java.sql.Date;
import java.util.Calendar;
import java.util.TimeZone;

class DateParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      // Seconds since 1970-01-01 UTC.
      Date value = new Date(columnSource.getLong() * 1000);
      // The UTC calendar makes the driver read the date in UTC.
      statement.setDate(parameterIndex, value, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    }

}
