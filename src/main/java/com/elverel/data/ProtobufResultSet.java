package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base class for converting JDBC result sets into protobuf block
 * streams.
 *
 * Concrete subclasses must implement the nextBlockImpl() method.
 */
public abstract class ProtobufResultSet {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufResultSet.class);

  public static final int BLOCK_CAPACITY_DEFAULT = 512;

  public static final int BLOCK_CAPACITY_MAX = 16384;

  public static final String PROP_BLOCK_CAPACITY = "tableau.data.protobuf.block.capacity";

  /**
   * This is half of the default 4 MiB outbound gRPC limit checked in nextBlock.
   */
  public static final int BLOCK_SIZE_BYTES_MAX = 2*1024*1024;  // 2 MiB

  public static final String TABLEAU_SQL_STATE_EXCEEDED_BLOCK_SIZE_LIMIT = "T5420";

  /**
   * The system property overrides the default without being checked against BLOCK_CAPACITY_MAX. A
   * non-numeric value throws NumberFormatException.
   */
  public static int getDefaultBlockCapacity() {
    String cap = System.getProperty(PROP_BLOCK_CAPACITY);
    if (cap != null) {
      return Integer.parseInt(cap);
    }

    return BLOCK_CAPACITY_DEFAULT;
  }

  /**
   * This method is the client's entry point for getting the next block of
   * tuples.
   */
  public final DataStream.Block nextBlock() throws Exception {
    DataStream.Block block = nextBlockImpl();

    int serializedSize = block.getSerializedSize();
    // The limit is given in MiB, so the default of 4 allows 4194304 bytes. An oversized block is
    // dropped and reported with SQL state T5420. The size in the message is rounded down to whole
    // MB.
    int maxOutboundMessageSizeMB = Integer.valueOf(System.getProperty(
            "java.grpc.max.message.size.outbound", "4"));
    if (serializedSize > maxOutboundMessageSizeMB * 1024 * 1024) {
        String message = String.format(
                "Tuples block of size %d MB exceeded the current GRPC message limit of %d MB.",
                serializedSize / (1024 * 1024), maxOutboundMessageSizeMB);
        LOGGER.error(message);
        throw new SQLException(message, TABLEAU_SQL_STATE_EXCEEDED_BLOCK_SIZE_LIMIT);
    }

    return block;
  }

  /**
   * This method is the subclass's entry point for implementing the main
   * conversion logic of the subclass. So, nextBlockImpl() is the method which
   * should be implemented by ProtobufResultSet subclasses.
   */
  protected abstract DataStream.Block nextBlockImpl() throws Exception;

  /**
   * Returns {@code true} if there is more data available.
   * @return {@code true} if there is more data available.
   */
  public abstract boolean hasMoreData();

  /**
   * Returns the Metadata Protobuf message.
   * @return the Metadata Protobuf message.
   * @throws Exception Exception
   */
  public abstract ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception;

  public void close() throws Exception {}
}
