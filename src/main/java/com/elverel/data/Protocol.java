/*
 * Defines the base connection to a data source. Each instance carries an ID, and subclasses must
 * implement runQuery and the catalog/schema/table readMetadata, while every other operation has a
 * default. Status and lifecycle calls succeed quietly: isConnected reports true, close and
 * cancelQuery do nothing, the version and driver strings are empty, and no client info is
 * required. Optional features such as enumeration, key lookup, data inserters and dialect
 * properties throw UnsupportedOperationException until a subclass overrides them. endQuery ends a
 * query by rethrowing any error it was given.
 */
package com.elverel.data;

import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class Protocol {

  protected long protocolId;

  public Protocol(
          long protocolId
  ) {
    this.protocolId = protocolId;
  }

  /**
   * Returns the ID of this protocol instance
   * @return the protocol ID
   */
  public long getProtocolId() {
    return this.protocolId;
  }

  public abstract ProtobufResultSet
  runQuery(String query, List<Object> parameters) throws Exception;

  /**
   * Ignores the timeout and reports connected, so a subclass that cannot check its link never
   * fails this probe.
   */
  public boolean isConnected(int timeout) throws SQLException {
    return true;
  }

  public void close() throws Exception {}

  public abstract ProtobufMetadata.MetadataMessage
      readMetadata(String catalog, String schema, String table, boolean enableEscapeUnderscoreInNames) throws Exception;

  // Query cancellation is not supported by default
  public void cancelQuery() throws Exception {}
  /**
   * Reports false to match the no-op cancelQuery above, so a subclass adding cancellation should
   * override both.
   */
  public boolean canCancelQueries() {
    return false;
  }

  /**
   * Returns an empty string rather than throwing, like the two getters below.
   */
  public String getDriverVersionString() throws SQLException {
    return "";
  }

  public String getServerVersionString() throws SQLException {
    return "";
  }

  public String getDriverName() throws SQLException {
    return "";
  }

  public
  ProtobufMetadata.MetadataMessage
  readMetadata(String query, boolean usePreparedQuery) throws Exception {
    throw new UnsupportedOperationException("Unsupported operation readMetadata");
  }

  public void setCapability(String name, String value) {
    throw new UnsupportedOperationException("Unsupported operation setCapability");
  }

  public
  DataInserter
  makeDataInserter(String tableName) throws Exception {
    throw new UnsupportedOperationException("Unsupported operation makeDataInserter");
  }

  public
  ProtobufResultSet
  enumerateCatalogs() throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation enumerateCatalogs");
  }

  public
  ProtobufResultSet
  enumerateSchemas(String catalog, String schema, boolean enableEscapeUnderscoreInNames) throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation enumerateSchemas");
  }

  public
  ProtobufResultSet
  enumerateTables(String catalog, String schema, String table, boolean bIncludeSystemTables, boolean enableEscapeUnderscoreInNames)
      throws Exception {
    throw new UnsupportedOperationException("Unsupported operation enumerateTables");
  }

  public
  ProtobufResultSet
  readForeignKeys(String catalog, String schema, String table) throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation readForeignKeys");
  }

  public
  ProtobufResultSet
  readPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation readPrimaryKeys");
  }

  /**
   * Retrieves the dialect properties.
   *
   * @return the dialect properties
   * @throws Exception when the properties cannot be retrieved
   */
  public String getDialectProperties() throws Exception {
    throw new UnsupportedOperationException("Unsupported operation getDialectProperties");
  }


  /**
   * A subclass returning true here must also override setClientInfo, since the base version
   * throws.
   */
  public boolean mustSetClientInfo() { return false; }

  public void setClientInfo(Map<String, String> info) throws SQLException {
    throw new UnsupportedOperationException("Unsupported operation setClientInfo");
  }

  /**
   * An empty Optional returns normally, and a present one is rethrown so the query's error reaches
   * the caller.
   */
  public void endQuery(Optional<Exception> exception) throws Exception {
    if ( exception.isPresent() ) throw exception.get();
  }
}
