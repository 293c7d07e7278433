/*
 * Binds a non-null character parameter from the column's next string.
 */
package com.elverel.jdbc;

class StringParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      String value = columnSource.getString();
      statement.setString(parameterIndex, value);
    }

}
