package com.elverel.jdbc;

import com.google.protobuf.ByteString;
import com.elverel.data.generated.ProtobufMetadata;

import java.nio.ByteBuffer;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds column buffers to a prepared statement's parameters and runs them as row batches,
 * committing after each batch. Autocommit stays off for the inserter's lifetime and is switched
 * back on by close.
 */
public class DataInserter {
  private static final Logger LOGGER = LoggerFactory
    .getLogger(DataInserter.class);

  private PreparedStatement statement;
  private ParameterMetaData metadata;
  private ColumnSource[] columnSources = null;
  private List<ParameterBinder> binders = new ArrayList<ParameterBinder>();
  // For reporting the batch metrics on close
  private long totalRows;
  private long elapsedBinding;
  private long elapsedInsert;
  // Sequence index 
  private long streamIndexInserted;
  private boolean lastResult;
  
  /* 
  * Base constructor that sets up the data inserter for a prepared, possibly parameterized, statement
  * All statement calls are executed in a transaction that is closed at the end of data insertion
  * @param preExecute Determines if the statement should be executed 
  * before retrieving parameter metadata. Defaults to false.
  */
  public DataInserter(PreparedStatement in_statement, boolean preExecute) throws SQLException {
    try {
      statement = in_statement;
      retrieveParameterMetadata(preExecute);
      // One source slot per parameter, indexed from 0, while JDBC parameter indexes start at 1.
      columnSources = new ColumnSource[metadata.getParameterCount()];

      // Start a transaction
      statement.getConnection().setAutoCommit(false);
      
      // -1 means nothing has been inserted yet, so the first accepted streamIndex is 0.
      streamIndexInserted = -1;
      lastResult = false;
      
      List<String> parameterTypeNames = new ArrayList<String>();
      for (int i = 1; i <= metadata.getParameterCount(); i++) {
        binders.add(ParameterBinder.newInstance(statement, metadata, i));
        parameterTypeNames.add(metadata.getParameterTypeName(i));
      }
      LOGGER.info("Creating data inserter with {} parameters of types: {}", columnSources.length,
                  String.join(",", parameterTypeNames));
    } catch (SQLException e) {
      // Restores autocommit and closes the statement before rethrowing. Any failure in that
      // cleanup is dropped so the original SQLException surfaces.
      try {
        close();
      } catch (Exception e1) {
        // ignored
      }
      throw e;
    }
  }

  DataInserter(PreparedStatement in_statement) throws SQLException {
    this(in_statement, false);
  }

  private void retrieveParameterMetadata(boolean preExecute) throws SQLException {
    
    if (preExecute) {
      // When asked, runs the still-empty batch before reading parameter metadata.
      statement.executeBatch();
    }
    
    metadata = statement.getParameterMetaData();
  }
  
  /** Inserts a batch into the DataInserter 
   * </p>
   * @param streamIndex Sequence number of the batch
   * @param columnDataList List of ByteStrings corresponding to parameter columns
   * @param numRows Number of rows in the batch
   * </p>
   * @return boolean whether the batch was inserted successfully or not
   */
  public boolean insertData(long streamIndex, List<ByteString> columnDataList, long numRows) throws Exception {
    /* Acceptable cases:
     * At or below high-watermark. This means another request that redid the insert request
     *           previously happened. Just return the last result value.
     * One higher than high-watermark. This is correct sequential order.
     */
    if (streamIndex <= streamIndexInserted) {
      // A replayed index returns the stored result without inserting again. Only the most recent
      // result is kept, so replaying an older index reports the latest batch's outcome.
      return lastResult;
    }

    // Gaps are rejected; indexes must arrive one at a time in order.
    if (streamIndex > streamIndexInserted + 1) {
      LOGGER.error("Invalid sequence number while inserted data. Last {}, incoming {}.",
                   streamIndexInserted, streamIndex);
      throw new Exception("Invalid sequence number while inserting data.");
    }
    
    // Entry i of columnDataList feeds parameter i + 1.
    for (int i = 0; i < columnDataList.size(); i++) {
      bindColumn(columnDataList.get(i).asReadOnlyByteBuffer(), i);
    }

    lastResult = batch(numRows);

    // Advanced only after batch returns, even when it reported failure. If batch throws, the same
    // streamIndex can be sent again.
    streamIndexInserted++;

    return lastResult;
  }
  
  /** Adds a number of rows to the data inserter 
   * </p>
   * @param numRows The number of rows to add to the data inserter
   * </p>
   * @return boolean whether the batch was inserted successfully or not
   */
  public boolean batch(long numRows) throws Exception {
    // Binding time and execute-plus-commit time are accumulated separately, in milliseconds, for
    // the close log.
    long start = System.currentTimeMillis();
    // Counted before binding, so rows from a batch that later throws still appear in the totals.
    totalRows += numRows;
    for (int i = 0; i < numRows; ++i) {
      addRow();
    }
    elapsedBinding += System.currentTimeMillis() - start;
    
    start = System.currentTimeMillis();
    int[] results = statement.executeBatch();
    boolean success = true;
    for (int i = 0; i < results.length; i++) {
      // Any EXECUTE_FAILED entry makes the batch report false; SUCCESS_NO_INFO counts as success.
      if (results[i] == Statement.EXECUTE_FAILED) {
        success = false;
      }
    }
    // The commit runs whatever the success flag says.
    statement.getConnection().commit();
    elapsedInsert += System.currentTimeMillis() - start;
    
    return success;
  }

  
  public void bindColumn(ByteBuffer buffer, int columnIndex)
      throws Exception {
    bindColumn(new BinaryColumnBuffer(buffer), columnIndex);
  }

  public void bindColumn(ColumnSource source, int columnIndex) {
    columnSources[columnIndex] = source;
  }

  private void addRow() throws Exception {
    // Parameter i + 1 is bound from the source at slot i by the binder at the same position.
    for (int i = 0; i < metadata.getParameterCount(); i++) {
      ColumnSource buffer = columnSources[i];
      binders.get(i).bindParameter(buffer);
    }
    statement.addBatch();
  }

  /**
   * Extract protobuf metadata from the statement involved in the query.
   *
   * @return Protobuf metadata of statement involved in the query.
   */
  public ProtobufMetadata.MetadataMessage getParameterMetadata() throws Exception {
    ArrayList<JDBCMetadataRecord> jdbcMetadata = new ArrayList<JDBCMetadataRecord>();
    // Null metadata yields an empty record list.
    if (metadata != null) {
      for (int i = 1; i <= metadata.getParameterCount(); i++) {
        jdbcMetadata.add(makeJDBCMetadataRecord(metadata, i));
      }
    }

    return JDBCMetadataRecord.toProtobuf(jdbcMetadata);
  }

  /**
   * Get the ParameterMetadata as a serialized blob
   *
   * @return the metadata, if possible, as a byte buffer
   */
  public ByteBuffer getParameterMetadataBlob() throws Exception {
    return JDBCMetadataRecord.serializeMetadataByteBuffer(getParameterMetadata());
  }

  /**
   * Create a JDBCMetadataRecord from a {@link ParameterMetaData} result.
   *
   * @param metadata ParameterMetaData - access to parameter metadata.
   * @param i    int - the parameter index (starts at 1)
   * @return the JDBCMetadataRecord representing the entry data.
   * @throws SQLException if any of the parameter metadata can't be accessed due to a SQL error.
   *
   */
  private static JDBCMetadataRecord makeJDBCMetadataRecord(ParameterMetaData metadata, int i)
      throws SQLException {

    JDBCMetadataRecord record = new JDBCMetadataRecord();
    record.setOrdinal(i);
    record.setRemoteType(metadata.getParameterType(i));
    record.setScale(metadata.getScale(i));
    record.setPrecision(metadata.getPrecision(i));
    // Only parameterNoNulls counts as non-nullable; parameterNullableUnknown is reported as
    // nullable.
    record.setNullable(metadata.isNullable(i) != ParameterMetaData.parameterNoNulls);

    return record;
  }

  public void close() throws SQLException {
    // Elapsed milliseconds are divided by 1000.0; for example, 2500 ms logs as 2.500000 sec.
    LOGGER.info(String.format("   [Time] DataInserter: Total time spent binding %d rows: %f sec.",
      totalRows, elapsedBinding/1000.0));
    LOGGER.info(String.format("   [Time] DataInserter: Total driver time spent inserting %d rows: %f sec.",
      totalRows, elapsedInsert/1000.0));
    
    if (statement != null) {
      try {
        // Autocommit is restored inside try so the statement is closed even if restoring it
        // throws.
        statement.getConnection().setAutoCommit(true);
      } finally {
        statement.close();
      }
    }
  }
}
