package com.elverel.data;

/**
 * Hands out a large value in pieces of at most a given length.
 */
public interface LargeValueSerializer {
  boolean hasNext();

  byte[] next(int maxLen) throws Exception;

  void close() throws Exception;
}
