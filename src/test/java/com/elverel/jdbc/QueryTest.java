/*
 * Runs queries and metadata calls through the gRPC protocol service against an in-memory H2
 * database and checks the TuplesMessage blocks that come back. A query starts with runQuery, and
 * its results are read with fetchResults by block number from 0, with column metadata arriving
 * alongside the data. The tests cover value encoding per SQL type, 512-row blocks, fetch numbering
 * rules, prepared and compressed queries, ending a query with closeQuery, and table, key and name
 * lookups. All tests share the protocol id opened in createTables, and the closeQuery test also
 * opens its own stub protocol.
 */
package com.elverel.jdbc;

import com.elverel.data.generated.DataStream.Row;
import com.elverel.data.generated.DataStream.Value;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;
import com.google.protobuf.ByteString;
import com.vallalor.connect.ServerTestBase;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest.EnumerateNamesType;
import com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadKeysRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadQueryMetadataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage;

import io.grpc.Status;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QueryTest extends ServerTestBase {
    static final String URL = "jdbc:h2:mem:query;DB_CLOSE_DELAY=-1";
    /**
     * Kept open for the whole class; with DB_CLOSE_DELAY=-1 the named database also survives when
     * other connections close.
     */
    static Connection db;
    static long id;

    @BeforeAll
    static void createTables() throws Exception {
        db = DriverManager.getConnection(URL);
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE dept (id INTEGER PRIMARY KEY, name VARCHAR(20))");
            s.execute("CREATE TABLE mixed_t (i INTEGER PRIMARY KEY, b BIGINT, d DOUBLE, n DECIMAL(10,2), v VARCHAR(20), "
                    + "c CHAR(4), f BOOLEAN, dt DATE, tm TIME, ts TIMESTAMP, dept INTEGER REFERENCES dept(id))");
            s.execute("INSERT INTO dept VALUES (1, 'x')");
            s.execute("INSERT INTO mixed_t VALUES (1, 9000000000, 1.5, 12.50, 'abc', 'ab', TRUE, DATE '2024-01-02', "
                    + "TIME '12:34:56', TIMESTAMP '2024-01-02 03:04:05.123456', 1)");
            // Row 2 is NULL in every column except the key.
            s.execute("INSERT INTO mixed_t VALUES (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
        }
        id = open(ProtocolType.JDBC, URL, Map.of());
    }

    private static TuplesMessage fetch(long protocolId, long blockNumber) {
        return stub.fetchResults(FetchRequest.newBuilder().setProtocolId(protocolId).setBlockNumber(blockNumber).build());
    }

    private static QueryRequest.Builder query(String sql) {
        return QueryRequest.newBuilder().setProtocolId(id).setQuery(sql);
    }

    /**
     * Deflates the UTF-8 text in zlib format into a 1024-byte buffer; one deflate call is enough
     * only while the output fits, which holds for the short SQL used here.
     */
    private static ByteString compress(String text) {
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] out = new byte[1024];
        // deflate returns how many bytes it wrote, so only those bytes are copied.
        return ByteString.copyFrom(out, 0, deflater.deflate(out));
    }

    @Test
    void answersRowsOfEveryTypeWithMetadata() {
        stub.runQuery(query("SELECT i, b, d, n, v, c, f, dt, tm, ts FROM mixed_t ORDER BY i").build());
        TuplesMessage first = fetch(id, 0);
        // Both rows fit in the first block, so that block already marks the end of data.
        assertTrue(first.getEndOfData());
        List<String> names = first.getMetadata().getColumnMetadataList().stream()
                .map(ColumnMetadata::getRemoteName).collect(Collectors.toList());
        // H2 reports unquoted names in upper case.
        assertEquals(List.of("I", "B", "D", "N", "V", "C", "F", "DT", "TM", "TS"), names);
        // BIGINT maps to RDT_I8.
        assertEquals(RemoteDataType.RDT_I8, first.getMetadata().getColumnMetadata(1).getRemoteType());

        Row row = first.getData().getRows(0);
        assertEquals(1, row.getValues(0).getI());
        assertEquals(9000000000L, row.getValues(1).getI());
        assertEquals(1.5, row.getValues(2).getD());
        // DECIMAL(10,2) comes back as a double, so 12.50 reads as 12.5.
        assertEquals(12.5, row.getValues(3).getD());
        assertEquals("abc", row.getValues(4).getStr());
        // CHAR(4) pads ab to four characters.
        assertEquals("ab  ", row.getValues(5).getStr());
        assertTrue(row.getValues(6).getB());
        // DATE comes back as whole seconds (a multiple of 86400), TIME as 45296 seconds since
        // midnight (12*3600 + 34*60 + 56), and TIMESTAMP in microseconds with all six fraction
        // digits .123456 kept.
        assertEquals(1704153600L, row.getValues(7).getDt().getValue());
        assertEquals(45296, row.getValues(8).getT().getValue());
        assertEquals(1704164645123456L, row.getValues(9).getTs().getValue());
        Row nulls = first.getData().getRows(1);
        // Starts at 1 because column 0 holds the key 2, which is not null.
        for (int i = 1; i < 10; i++) {
            assertEquals(Value.UnionCase.UNION_NOT_SET, nulls.getValues(i).getUnionCase());
        }
    }

    @Test
    void reportsRealColumnsAsSingleAndDoubleColumnsAsDoublePrecision() {
        stub.runQuery(query("SELECT CAST(1.5 AS REAL), CAST(1.5 AS DOUBLE PRECISION)").build());
        MetadataMessage metadata = fetch(id, 0).getMetadata();
        assertEquals(RemoteDataType.RDT_R4, metadata.getColumnMetadata(0).getRemoteType());
        assertEquals(RemoteDataType.RDT_R8, metadata.getColumnMetadata(1).getRemoteType());
    }

    @Test
    void answersTimestampsWithTimeZoneInUtcWhateverTheServersZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally to leave other tests
        // unaffected; a zone with a nonzero offset makes any shift visible.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        try {
            stub.runQuery(query("SELECT TIMESTAMP WITH TIME ZONE '2024-01-02 03:04:05.5+00'").build());
            // The +00 value comes back as text with the hour unshifted by the server's zone and
            // the milliseconds kept.
            assertEquals("2024/01/02 03:04:05.500", fetch(id, 0).getData().getRows(0).getValues(0).getStr());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void answersPreparedAndCompressedQueries() {
        Row parameters = Row.newBuilder().addValues(Value.newBuilder().setI(1)).addValues(Value.newBuilder().setStr("abc")).build();
        stub.runQuery(query("SELECT i FROM mixed_t WHERE i = ? AND v = ?").setParameters(parameters).build());
        assertEquals(1, fetch(id, 0).getData().getRows(0).getValues(0).getI());

        String sql = "SELECT i FROM mixed_t WHERE i = 2";
        // The plain query is empty, so the service must inflate the compressed bytes; the length
        // passed is in characters, which equals the byte count for this ASCII SQL.
        stub.runQuery(query("").setCompressedQuery(compress(sql)).setUncompressedQueryLength(sql.length()).build());
        assertEquals(2, fetch(id, 0).getData().getRows(0).getValues(0).getI());
    }

    @Test
    void answersLargeResultsInSeveralBlocks() {
        stub.runQuery(query("SELECT X FROM SYSTEM_RANGE(1, 1100)").build());
        // Blocks hold 512 rows, so 1100 rows split into 512, 512 and 1100 - 1024 = 76.
        assertEquals(512, fetch(id, 0).getData().getRowsCount());
        TuplesMessage second = fetch(id, 1);
        assertFalse(second.getEndOfData());
        // The second block continues at row 513 and is not yet the end.
        assertEquals(513, second.getData().getRows(0).getValues(0).getI());
        TuplesMessage last = fetch(id, 2);
        assertTrue(last.getEndOfData());
        assertEquals(76, last.getData().getRowsCount());
    }

    @Test
    void followsTheFetchNumberRules() {
        stub.runQuery(query("SELECT X FROM SYSTEM_RANGE(1, 600)").build());
        TuplesMessage first = fetch(id, 0);
        // Asking again for the current block returns an equal message.
        assertEquals(first, fetch(id, 0));
        // Skipping ahead to block 2 before block 1 has been read fails.
        fails(Status.Code.INTERNAL, () -> fetch(id, 2));
        // 600 rows leave 88 for block 1, which ends the data; after that, the same block can no
        // longer be fetched.
        assertTrue(fetch(id, 1).getEndOfData());
        fails(Status.Code.INTERNAL, () -> fetch(id, 1));

        stub.runQuery(query("UPDATE dept SET name = 'y' WHERE id = 1").build());
        // A statement with no result set still answers block 0, empty and marked as the end of
        // data.
        TuplesMessage update = fetch(id, 0);
        assertTrue(update.getEndOfData());
        assertEquals(0, update.getData().getRowsCount());
    }

    @Test
    void reportsSyntaxErrorsWithTheirSQLState() {
        // runQuery itself does not fail; the syntax error and its H2 SQLState 42001 reach the
        // client at the first fetch.
        stub.runQuery(query("SELEC nonsense").build());
        assertEquals("42001", sqlState(fails(Status.Code.INTERNAL, () -> fetch(id, 0))));
    }

    @Test
    void closeQueryEndsARunningQueryInBoundedTime() {
        long stubId = open(ProtocolType.JDBC, "jdbc:stub:x", Map.of());
        // Enables cancel on the stub protocol before running a query that the test expects to keep
        // running.
        stub.setCapability(SetCapabilityRequest.newBuilder().setProtocolId(stubId).setKey("CAP_JDBC_QUERY_CANCEL").setValue("true").build());
        stub.runQuery(QueryRequest.newBuilder().setProtocolId(stubId).setQuery("execute.blockForever").build());
        long start = System.nanoTime();
        fails(Status.Code.INTERNAL, () -> stub.closeQuery(ProtocolRequest.newBuilder().setProtocolId(stubId).build()));
        // closeQuery must give up, with an error, in under 20 seconds (20_000_000_000 ns).
        assertTrue(System.nanoTime() - start < 20_000_000_000L);
        // The query could not be ended, so the protocol was given up.
        assertEquals("01002", sqlState(fails(Status.Code.INTERNAL,
                () -> stub.isConnected(ConnectionCheckRequest.newBuilder().setProtocolId(stubId).build()))));

        stub.runQuery(query("SELECT X FROM SYSTEM_RANGE(1, 600)").build());
        fetch(id, 0);
        // On an ordinary query, closeQuery drops the rest of the result, so block 1 can no longer
        // be fetched.
        stub.closeQuery(ProtocolRequest.newBuilder().setProtocolId(id).build());
        fails(Status.Code.INTERNAL, () -> fetch(id, 1));
    }

    @Test
    void readsMetadataKeysAndNames() {
        // Both the prepared and the plain metadata paths must report the TIMESTAMP column as
        // RDT_DBTIMESTAMP.
        for (boolean prepared : new boolean[] {true, false}) {
            MetadataMessage metadata = stub.readQueryMetadata(ReadQueryMetadataRequest.newBuilder().setProtocolId(id)
                    .setQuery("SELECT v, ts FROM mixed_t").setUsePreparedQuery(prepared).build());
            assertEquals(RemoteDataType.RDT_DBTIMESTAMP, metadata.getColumnMetadata(1).getRemoteType());
        }
        MetadataMessage table = stub.readTableMetadata(ReadTableMetadataRequest.newBuilder().setProtocolId(id)
                .setSchema("PUBLIC").setTable("MIXED_T").setEscapeUnderscore(true).build());
        // All 11 columns are listed, including the dept reference; V is the fifth, at index 4.
        assertEquals(11, table.getColumnMetadataCount());
        assertEquals("V", table.getColumnMetadata(4).getRemoteName());
        assertTrue(table.getColumnMetadata(4).getVarChar());

        ReadKeysRequest.Builder keys = ReadKeysRequest.newBuilder().setProtocolId(id).setSchema("PUBLIC").setTable("MIXED_T");
        // With no type set, readKeys answers with the primary key column I; with FOREIGN it
        // answers with the referenced table.
        assertEquals("I", stringAt(stub.readKeys(keys.build()), 0, "COLUMN_NAME"));
        TuplesMessage foreign = stub.readKeys(keys.setType(ReadKeysRequest.ReadKeysRequestType.FOREIGN).build());
        assertEquals("DEPT", stringAt(foreign, 0, "PKTABLE_NAME"));

        EnumerateNamesRequest.Builder names = EnumerateNamesRequest.newBuilder().setProtocolId(id);
        // The catalog is the database name from the URL, in upper case.
        assertEquals("QUERY", stringAt(stub.enumerateNames(names.build()), 0, "TABLE_CAT"));
        TuplesMessage schemas = stub.enumerateNames(names.setType(EnumerateNamesType.SCHEMA).build());
        assertTrue(strings(schemas, "TABLE_SCHEM").contains("PUBLIC"));
        TuplesMessage tables = stub.enumerateNames(names.setType(EnumerateNamesType.TABLE).setSchema("PUBLIC").build());
        // Only this class's two tables are in PUBLIC, because InsertTest and JDBCProtocolTest use
        // differently named in-memory databases.
        assertEquals(List.of("DEPT", "MIXED_T"), strings(tables, "TABLE_NAME"));
        // The builder keeps type TABLE, now with system tables included, so INFORMATION_SCHEMA
        // lists TABLES.
        TuplesMessage system = stub.enumerateNames(names.setSchema("INFORMATION_SCHEMA").setIncludeSystemTables(true).build());
        assertTrue(strings(system, "TABLE_NAME").contains("TABLES"));
    }

    /**
     * Maps a result column name to its index through the block's metadata; a missing name fails
     * the test with an AssertionError.
     */
    private static int column(TuplesMessage tuples, String name) {
        List<ColumnMetadata> columns = tuples.getMetadata().getColumnMetadataList();
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getRemoteName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("No column " + name);
    }

    private static String stringAt(TuplesMessage tuples, int row, String name) {
        return tuples.getData().getRows(row).getValues(column(tuples, name)).getStr();
    }

    private static List<String> strings(TuplesMessage tuples, String name) {
        int c = column(tuples, name);
        // Sorted so the comparisons do not depend on the server's row order.
        return tuples.getData().getRowsList().stream().map(r -> r.getValues(c).getStr()).sorted().collect(Collectors.toList());
    }
}
