package com.elverel.jdbc;

/**
 * A result set that is written out as a stream of blocks.
 */
public interface SerializedResultSet {
  enum Format { Text, Binary }
}
