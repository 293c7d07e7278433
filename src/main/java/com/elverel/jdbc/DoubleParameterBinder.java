/*
 * Binds a non-null floating-point or decimal parameter from the column's next double.
 */
package com.elverel.jdbc;

class DoubleParameterBinder extends ParameterBinder {

    @Override
    void bindParameterNonNull(ColumnSource columnSource) throws Exception {
      double value = columnSource.getDouble();
      statement.setDouble(parameterIndex, value);
    }

}
