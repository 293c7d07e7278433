/*
 * Binds a non-null TIME parameter from an int of seconds since midnight. For example, 3661 gives
 * 01:01:01, and values outside 0 to 86399 throw.
 */
package com.elverel.jdbc;

import java.sql.Time;
import java.time.LocalTime;

class TimeParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      // Seconds since midnight.
      Time value = Time.valueOf(LocalTime.ofSecondOfDay(columnSource.getInt()));
      statement.setTime(parameterIndex, value);
    }

}
