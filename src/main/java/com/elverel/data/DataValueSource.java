package com.elverel.data;

import java.util.List;

/**
 * Hands out rows as lists of values.
 */
public interface DataValueSource {
  boolean hasMore() throws Exception;

  List<Object> getNext() throws Exception;

  void close() throws Exception;
}
