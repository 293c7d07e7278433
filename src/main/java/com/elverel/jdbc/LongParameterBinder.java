/*
 * Binds a non-null BIGINT parameter from the column's next long.
 */
package com.elverel.jdbc;

class LongParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      long value = columnSource.getLong();
      statement.setLong(parameterIndex, value);
    }

}
