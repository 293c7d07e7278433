/*
 * Declares the calls that take a row's values in order. Each add method hands back the sink, so
 * calls for one row can be chained. next moves on to the following row, and setStatus sets the
 * row's status.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Receives the values of rows, one row after another.
 */
public interface DataValueSink {
  void next() throws Exception;

  DataValueSink setStatus(DataStream.Row.RowStatus s) throws Exception;

  DataValueSink addNull() throws Exception;

  DataValueSink addBoolean(boolean value) throws Exception;

  DataValueSink addLong(long value) throws Exception;

  DataValueSink addDouble(double value) throws Exception;

  DataValueSink addString(String value) throws Exception;

  DataValueSink addByteString(ByteString value) throws Exception;

  /**
   * A large value comes with its own status, which the sink receives alongside the bytes.
   */
  DataValueSink addLargeValue(ByteString value, DataStream.LargeValue.ValueStatus s) throws Exception;

  DataValueSink addTimestamp(Timestamp value) throws Exception;

  DataValueSink addDate(Date value) throws Exception;

  DataValueSink addTime(Time value) throws Exception;
}
