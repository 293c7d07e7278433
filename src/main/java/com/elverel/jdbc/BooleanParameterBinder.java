/*
 * Binds a non-null BOOLEAN or BIT parameter from the column's next boolean value.
 */
package com.elverel.jdbc;

class BooleanParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      boolean value = columnSource.getBoolean();
      statement.setBoolean(parameterIndex, value);
    }

}
