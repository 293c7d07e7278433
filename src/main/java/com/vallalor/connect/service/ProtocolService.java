/*
 * Carry out each protocol service operation by resolving the request's protocol id to a Protocol
 * in the shared ProtocolPool and delegating to it, to the QueryTaskManager for running queries and
 * fetching their results, or to a per-id DataInserter for bulk inserts. Protocol lookups throw a
 * SQLException with the disconnect SQLState when the id is unknown. Query text arrives either as a
 * string or, when that string is empty, as a zlib-compressed ByteString with its expected length,
 * which uncompress inflates. Closing a protocol closes its query, then drops its inserter, then
 * closes the connection; a failed query close orphans the protocol.
 */
package com.vallalor.connect.service;

import com.google.protobuf.ByteString;
import com.vallalor.connect.generated.ProtocolServiceProtos;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.Protocol;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.DataInserter;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the handling for the operations in the Tableau Protocol Service.
 */
public class ProtocolService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolService.class);
    /**
     * Only these log4j ThreadContext keys are forwarded to the driver as client info.
     */
    private static final String[] CLIENT_INFO_PROPERTIES = { "sess", "user", "req" };

    /**
     * Passed to Protocol.isConnected by checkConnectionState.
     */
    private static final int CHECK_CONNECTION_TIMEOUT_SECONDS = 10;

    private ProtocolPool m_protocolPool;
    private QueryTaskManager m_queries;

    /**
     * Holds at most one inserter per protocol id, from startInsertData until endInsertData or
     * closeProtocol.
     */
    private Map<Long, DataInserter> m_dataInserters;

    /**
     * Create and initialize a new ProtocolService, including QueryTaskManager
     */
    public ProtocolService() {
        m_protocolPool = new ProtocolPool();
        m_queries = new QueryTaskManager();
        m_dataInserters = new ConcurrentHashMap<>();
    }

    public ConstructProtocolResult constructProtocol(ProtocolServiceProtos.ProtocolType type,
                                                     String url,
                                                     Map<String, String> properties,
                                                     Map<String, String> attr) throws Exception{
        // The pool may hand back an existing protocol for this id, in which case its versions and
        // driver name are read again from that protocol.
        Protocol protocol = m_protocolPool.constructProtocol(type, url, properties, attr);
        String driverName = protocol.getDriverName();

        String driverVersionString = getDriverVersionString(protocol);
        String serverVersionString = getServerVersionString(protocol);
        // The third field of the result is always empty here.
        return new ConstructProtocolResult(serverVersionString, driverVersionString, "", driverName, protocol.getProtocolId());
    }

    // Failing to read the version strings should not stop the connection; an empty string is returned instead.
    private String getDriverVersionString(Protocol protocol) {
        try {
            return protocol.getDriverVersionString();
        } catch (Exception e) {
            LOGGER.error("Error getting the driver version string, still trying to connect.");
            return "";
        }
    }
    private String getServerVersionString(Protocol protocol) {
        try {
            return protocol.getServerVersionString();
        } catch (Exception e) {
            LOGGER.error("Error in getting the server version string, still trying to connect.");
            return "";
        }
    }

    public void closeProtocol(long protocolId) throws Exception {
        // The query goes first; if its close fails the protocol is orphaned, which removes it from
        // the pool, so the pool's closeProtocol below then finds nothing to close.
        closeQueryNoThrow(protocolId);
        m_dataInserters.remove(protocolId);
        m_protocolPool.closeProtocol(protocolId);
    }

    public boolean checkConnectionState(long protocolId) throws Exception {
        // An unknown id throws from getProtocol rather than returning false.
        return m_protocolPool.getProtocol(protocolId).isConnected(CHECK_CONNECTION_TIMEOUT_SECONDS);
    }

    public void runQuery(long protocolId, String query, DataStream.Row parameters, long jobId, ByteString compressedQuery, int uncompressedQueryLength)
            throws Exception {
        // An empty query string means the text was sent in compressed form instead.
        if (query.length() == 0){
            query = uncompress(compressedQuery, uncompressedQueryLength).toStringUtf8();
        }
        LOGGER.info("Running query {}", QueryHelpers.formatQueryForLogs(query));
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        // Client info is set before the query starts, from the logging context of the current
        // thread.
        if (protocol.mustSetClientInfo()) {
          Map<String, String> clientInfo = extractClientInfo(ThreadContext.getImmutableContext());
          protocol.setClientInfo(clientInfo);
        }
        // Results are then pulled in batches through fetchResults with the same protocol id.
        m_queries.runQuery(protocol, query, parameters, jobId);
    }

    /**
     * Copies only the listed keys that are present; e.g. {user=a, other=b} gives {user=a}, and an
     * empty context gives an empty map.
     */
    private Map<String, String> extractClientInfo(Map<String, String> ctx) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < CLIENT_INFO_PROPERTIES.length; i++) {
            String prop = CLIENT_INFO_PROPERTIES[i];
            if (ctx.containsKey(prop)) {
                result.put(prop, ctx.get(prop));
            }
        }
        return result;
    }

    public ProtocolServiceProtos.TuplesMessage fetchResults(long protocolId, long fetchNumber) throws Exception {
        // Delegates to the query task held for this protocol id, passing fetchNumber on unchanged.
        return m_queries.getTask(protocolId).next(fetchNumber);
    }

    /**
     * Orphaning in closeQuery still happens on failure; only the exception is dropped.
     */
    public void closeQueryNoThrow(long protocolId) {
        try {
            closeQuery(protocolId);
        }
        catch (Exception ignore) { }
    }

    /**
     * If there is an exception while closing the query, it generally indicates an unrecoverable state
     * and we should orphan the protocol
     *
     * @param protocolId
     * @throws Exception
     */
    public void closeQuery(long protocolId) throws Exception {
        try {
            m_queries.close(protocolId);
        } catch (Exception e) {
            LOGGER.error("There was an error closing the query, orphan the protocol.");
            m_protocolPool.orphan(protocolId);
            // The original exception is rethrown after the protocol has been removed from the
            // pool.
            throw e;
        }
    }

    public List<ProtocolDescription> listProtocols() {
        return m_protocolPool.listProtocols();
    }

    public ProtobufMetadata.MetadataMessage readTableMetadata(long protocolId, String catalog, String schema, String table, boolean escapeUnderscore) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        return protocol.readMetadata(catalog, schema, table, escapeUnderscore);
    }

    public ProtobufMetadata.MetadataMessage readQueryMetadata(long protocolId, String query, boolean usePreparedQuery, ByteString compressedQueryString, int uncompressedQueryLength) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        // As in runQuery, empty text selects the compressed form; the protocol is looked up first,
        // so an unknown id fails before any decompression.
        if (query.length() == 0){
            query = uncompress(compressedQueryString, uncompressedQueryLength).toStringUtf8();
        }
        return protocol.readMetadata(query, usePreparedQuery);
    }

    public void startInsertData(long protocolId, String query, ByteString compressedQuery, int uncompressedQueryLength) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        LOGGER.info("Creating data inserter for protocol {}", protocolId);
        if (query.length() == 0){
            query = uncompress(compressedQuery, uncompressedQueryLength).toStringUtf8();
        }

        // A second start for the same id closes the previous inserter before replacing it.
        if (m_dataInserters.containsKey(protocolId)) {
            LOGGER.warn("Existing data inserter found for protocol {}, closing.", protocolId);
            m_dataInserters.get(protocolId).close();
        }

        // The new inserter is stored only after makeDataInserter returns.
        DataInserter dataInserter = protocol.makeDataInserter(query);
        m_dataInserters.put(protocolId, dataInserter);
    }

    public boolean insertData(long protocolId, long streamIndex, List<ByteString> columnDataList, long numRows) throws Exception {
        // Needs a prior startInsertData for this id; the boolean comes straight from the inserter.
        DataInserter dataInserter = m_dataInserters.get(protocolId);
        if (dataInserter != null) {
            return dataInserter.insertData(streamIndex, columnDataList, numRows);
        } else {
            throw new Exception("Could not find DataInserter for protocol.");
        }
    }

    public void endInsertData(long protocolId) throws Exception {
        // Having no inserter for the id is not an error here, unlike insertData.
        DataInserter dataInserter = m_dataInserters.get(protocolId);
        if (dataInserter != null) {
            dataInserter.close();
            m_dataInserters.remove(protocolId);
        }
    }

    public String getDialectProperties(long protocolId) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        return protocol.getDialectProperties();
    }

    public void setCapability(long protocolId, String key, String value) throws Exception {
        Protocol protocol = m_protocolPool.getProtocol(protocolId);
        protocol.setCapability(key, value);
    }

    public QueryResults readKeys(ProtocolServiceProtos.ReadKeysRequest request) throws Exception {
        ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType type = request.getType();
        // Protobuf reports an enum number this build does not know as UNRECOGNIZED; every other
        // value is handled below.
        if (type == ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.UNRECOGNIZED) {
            throw new Exception("Failed in readKeys, no type was provided.");
        }

        long protocolId = request.getProtocolId();
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        // Empty schema and catalog strings become null before reaching the protocol; the table
        // name is passed unchanged.
        String schema = request.getSchema().length() > 0 ? request.getSchema() : null;
        String catalog = request.getCatalog().length() > 0 ? request.getCatalog() : null;
        ProtobufResultSet resultSet;
        // Any type other than PRIMARY reads foreign keys.
        if (type == ProtocolServiceProtos.ReadKeysRequest.ReadKeysRequestType.PRIMARY) {
            resultSet = protocol.readPrimaryKeys(catalog, schema, request.getTable());
        } else {
            resultSet = protocol.readForeignKeys(catalog, schema, request.getTable());
        }

        QueryResults queryResults;
        try {
            // Only the first block of rows is returned; the finally closes the result set even
            // when reading the metadata or that block throws.
            queryResults = new QueryResults(resultSet.getProtobufMetadata(), resultSet.nextBlock());
        } finally {
            resultSet.close();
        }

        return queryResults;
    }

    public QueryResults enumerateNames(ProtocolServiceProtos.EnumerateNamesRequest request) throws Exception {
        ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType type = request.getType();
        if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.UNRECOGNIZED) {
            throw new Exception("Failed in enumerateNames, no type was provided.");
        }

        long protocolId = request.getProtocolId();
        Protocol protocol = m_protocolPool.getProtocol(protocolId);

        String schema = request.getSchema().length() > 0 ? request.getSchema() : null;
        String catalog = request.getCatalog().length() > 0 ? request.getCatalog() : null;
        // Unlike readKeys, the table filter is also turned into null when empty.
        String table = request.getTable().length() > 0 ? request.getTable() : null;
        ProtobufResultSet resultSet;
        if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.TABLE) {
            resultSet = protocol.enumerateTables(catalog, schema, table, request.getIncludeSystemTables(), request.getEnableEscapeUnderscoresInNames());
        } else if (type == ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType.SCHEMA) {
            resultSet = protocol.enumerateSchemas(catalog, schema, request.getEnableEscapeUnderscoresInNames());
        } else {
            resultSet = protocol.enumerateCatalogs();
        }

        QueryResults queryResults;
        try {
            queryResults = new QueryResults(resultSet.getProtobufMetadata(), resultSet.nextBlock());
        } finally {
            resultSet.close();
        }
        return queryResults;
    }

    public void registerMeters(MeterRegistry registry, Tags tags) {
        // Each gauge calls its function whenever it is read, so the values follow the current pool
        // size, inserter count and active query count.
        Gauge.builder("javaprotocolservice.protocolpool.size", m_protocolPool, ProtocolPool::getSize)
                .tags(tags)
                .register(registry);
        Gauge.builder("javaprotocolservice.datainserters.size", m_dataInserters, Map::size)
                .tags(tags)
                .register(registry);
        Gauge.builder("javaprotocolservice.activequeries.size", m_queries, QueryTaskManager::getActiveQueriesCount)
                .tags(tags)
                .register(registry);
    }

    /**
     * Uses {@link ProtocolPool#takeProtocolLock} to take the protocol lock for protocolId, returns
     * true if the lock was successfully taken, false otherwise.
     *
     * @param protocolId
     * @return boolean
     */
    public boolean takeProtocolLock(long protocolId) {
        return m_protocolPool.takeProtocolLock(protocolId);
    }

    /**
     * Uses {@link ProtocolPool#releaseProtocolLock} to release the lock for protocolId
     *
     * @param protocolId
     */
    public void releaseProtocolLock(long protocolId) {
        m_protocolPool.releaseProtocolLock(protocolId);
    }

    /**
     * Decompresses a Google Protobuf ByteString which has been compressed by zlib.
     *
     * @param compressedData
     * @param uncompressedDataLength
     * @return the uncompressed data as a ByteString
     * @throws DataFormatException
     */
    public static ByteString uncompress(ByteString compressedData, int uncompressedDataLength) throws DataFormatException {
        try {
            // Empty input or a non-positive length is rejected before any inflating.
            if (compressedData.size() == 0 || uncompressedDataLength <= 0) {
                throw new DataFormatException("Compressed data was passed incorrectly");
            }

            // We add 100 to the decompressedLength because we are not sure it is the exact length of the uncompressed data
            long maxLength = (long) uncompressedDataLength + 100;
            byte[] input = compressedData.toByteArray();
            ByteString.Output output = ByteString.newOutput();

            Inflater uncompressor = new Inflater();
            try {
                uncompressor.setInput(input);
                // The buffer is the smaller of maxLength and 8192; e.g. a length of 20000 gives
                // maxLength 20100 and reads of 8192, 8192 and then 3716 bytes.
                byte[] buffer = new byte[(int) Math.min(maxLength, 8192L)];
                long total = 0;
                // Stops when the stream ends, when maxLength bytes have been written, or when
                // inflate returns 0 because it needs more input or a dictionary; in each case the
                // bytes produced so far are returned without an error.
                while (total < maxLength && !uncompressor.finished()) {
                    int toRead = (int) Math.min(buffer.length, maxLength - total);
                    int count = uncompressor.inflate(buffer, 0, toRead);
                    if (count == 0) {
                        break;
                    }
                    output.write(buffer, 0, count);
                    total += count;
                }
            } finally {
                // end() frees the native zlib memory held by the Inflater, even when inflate
                // throws.
                uncompressor.end();
            }


            return output.toByteString();
        } catch (DataFormatException e) {
            LOGGER.error("There was an error uncompressing data.");
            throw e;
        }

    }
}
