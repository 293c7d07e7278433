package com.elverel.jdbc;

/**
 * The values of one column of a batch, read one after another. Each value starts with its null flag.
 */
public interface ColumnSource {
    boolean isNull() throws Exception;

    int getInt() throws Exception;

    long getLong() throws Exception;

    double getDouble() throws Exception;

    boolean getBoolean() throws Exception;

    String getString() throws Exception;
}
