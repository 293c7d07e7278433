package com.elverel.data;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalTime;

/**
 * Values go into the current row until next(), and rows go into the block until getBlock(). The
 * builders are reused for every value and row.
 */
public class BlockBuilder implements DataValueSink {
  DataStream.Block.Builder blockBuilder = DataStream.Block.newBuilder();
  DataStream.Row.Builder rowBuilder = DataStream.Row.newBuilder();
  DataStream.Value.Builder valueBuilder = DataStream.Value.newBuilder();
  DataStream.Timestamp.Builder timestampBuilder = DataStream.Timestamp.newBuilder();
  DataStream.Date.Builder dateBuilder = DataStream.Date.newBuilder();
  DataStream.Time.Builder timeBuilder = DataStream.Time.newBuilder();
  DataStream.LargeValue.Builder largeValueBuilder = DataStream.LargeValue.newBuilder();

  // Fixed amount = 4 bytes added per value (field type (1 byte) + enum status (1 byte) + string length (2 bytes))
  int estimatedSizeInBytes = 0;
  final static int FIXED_SIZE_FOR_VALUE = 4;

  public void next() throws Exception {
    blockBuilder.addRows(rowBuilder.build());
    // Assumes each of the three varints fits in one byte.
    estimatedSizeInBytes += 3; // RowStatus (VarInt), number of values (VarInt), RowId (VarInt). 
    rowBuilder.clear();
  }

  public DataValueSink addLong(long value) throws Exception {
    rowBuilder.addValues(valueBuilder.setI(value).build());
    addSizeForValue(Long.BYTES);
    return this;
  }

  public DataValueSink setStatus(DataStream.Row.RowStatus s) throws Exception {
    rowBuilder.setStatus(s);
    addSizeForValue(Integer.BYTES); // RowStatus is not null
    return this;
  }

  // Intended for zero-copy writes of Tableau strings. The Bytestring is consumed by the builder.  
  public DataValueSink addBytes(ByteString value) throws Exception{
    rowBuilder.addValues(valueBuilder.setBt(value).build());
    addSizeForStringValue(value.size());
    return this;
  }
  
  // Adds a large value to the row. The Bytestring is consumed by the builder.
  public DataValueSink addLargeValue(ByteString value, DataStream.LargeValue.ValueStatus s) throws Exception {
    largeValueBuilder.setBt(value).setStatus(s);
    valueBuilder.setLv(largeValueBuilder.build());
    rowBuilder.addValues(valueBuilder.build());
    addSizeForStringValue(value.size());
    // A large value is counted twice, once for its bytes and once for its 4-byte status.
    addSizeForValue(Integer.BYTES); // LargeValue status is not null
    return this;
  }
  
  private void addSizeForValue(int size) {
    // Every value, even a null one, adds the fixed per-value size.
    estimatedSizeInBytes += size + FIXED_SIZE_FOR_VALUE;
  }

  private void addSizeForStringValue(int size) {
    // The row value has a 2 byte array length field
    estimatedSizeInBytes += size + FIXED_SIZE_FOR_VALUE + 2;
  }

  public DataValueSink addDouble(double value) throws Exception {
    rowBuilder.addValues(valueBuilder.setD(value).build());
    addSizeForValue(Double.BYTES);
    return this;
  }

  public DataValueSink addBoolean(boolean value) throws Exception {
    rowBuilder.addValues(valueBuilder.setB(value).build());
    addSizeForValue(1);
    return this;
  }

  public DataValueSink addString(String value) throws Exception {
    rowBuilder.addValues(valueBuilder.setStr(value).build());
    // Max multiplier is if the string just truly has only 4-byte characters.
    addSizeForStringValue(value.length() * 4);
    return this;
  }

  public DataValueSink addByteString(ByteString value) throws Exception {
    rowBuilder.addValues(valueBuilder.setStrBytes(value).build());
    addSizeForStringValue(value.size());
    return this;
  }


  public DataValueSink addTimestamp(Timestamp value) throws Exception{
    timestampBuilder.setValue(encode(value));
    valueBuilder.setTs(timestampBuilder.build());
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(Long.BYTES);
    return this;
  }

  public DataValueSink addTime(Time value) throws Exception{
    timeBuilder.setValue(encode(value));
    valueBuilder.setT(timeBuilder.build());
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(Integer.BYTES);
    return this;
  }

  public DataValueSink addDate(Date value) throws Exception{
    dateBuilder.setValue(encode(value));
    valueBuilder.setDt(dateBuilder);
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(Long.BYTES);
    return this;
  }


  // Tableau Timestamps are represented as microseconds since Jan 1, 1970.
  long encode(Timestamp timestamp) {
    long secondsAndMilliPart = timestamp.getTime();
    // getTime already holds whole milliseconds, so only the sub-millisecond part of nanos is
    // added. For example, nanos 123456789 gives 456 micros.
    long microsPart = (timestamp.getNanos() % 1000000) / 1000;
    return (secondsAndMilliPart * 1000) + microsPart;
  }

  long encode(Date date) {
    // Seconds since the epoch, with milliseconds truncated.
    return (date.getTime() / 1000);
  }

  int encode(Time time) {
    LocalTime local = time.toLocalTime();
    // Seconds since midnight with fractions dropped, e.g. 01:02:03 gives 3723.
    return (local.getHour() * 3600) + (local.getMinute() * 60) + local.getSecond();
  }

  public DataValueSink addNull() throws Exception {
    // Clearing leaves no field set on the value, which is how null is written.
    valueBuilder.clear();
    rowBuilder.addValues(valueBuilder.build());
    addSizeForValue(0);
    return this;
  }

  public DataStream.Block getBlock() { 
    final DataStream.Block block = blockBuilder.build();
    // Resets the block and the estimate. A row not yet passed to next() stays in rowBuilder and is
    // not part of this block.
    blockBuilder.clear();
    estimatedSizeInBytes = 0;
    return block;
  }

  public void close() throws Exception {
  }

  // The returned size is an estimate, and likely an overestimate too.
  public int getEstimatedSize() {
    return estimatedSizeInBytes;
  }
}
