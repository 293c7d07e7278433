/*
 * Binds a non-null int from the column source to the statement's parameter.
 */
package com.elverel.jdbc;

class IntParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      int value = columnSource.getInt();
      statement.setInt(parameterIndex, value);
    }

}
