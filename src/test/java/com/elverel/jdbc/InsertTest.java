/*
 * Drives the insert-data calls of the gRPC protocol service against an in-memory H2 database and
 * reads the rows back through fetchAll. Each insert is a start call with a parameterized INSERT,
 * then numbered column-wise batches, then an end call. The column helper builds each column as
 * little-endian bytes with a null flag ahead of every value. The tests check that each SQL type
 * round-trips, how repeated or skipped block numbers are handled, and that a table with a BLOB
 * column is refused at start.
 */
package com.elverel.jdbc;

import com.elverel.data.generated.DataStream.Row;
import com.elverel.data.generated.DataStream.Value;
import com.google.protobuf.ByteString;
import com.vallalor.connect.ServerTestBase;
import com.vallalor.connect.generated.ProtocolServiceProtos.EndInsertDataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.InsertDataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.generated.ProtocolServiceProtos.StartInsertDataRequest;

import io.grpc.Status;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InsertTest extends ServerTestBase {
    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
     * protocol opened on the same URL sees the tables created here.
     */
    static final String URL = "jdbc:h2:mem:insert;DB_CLOSE_DELAY=-1";
    /**
     * The protocol id shared by both tests, opened once after the tables exist.
     */
    static long id;

    @BeforeAll
    static void createTables() throws Exception {
        try (Statement s = DriverManager.getConnection(URL).createStatement()) {
            s.execute("CREATE TABLE t (i INTEGER, s SMALLINT, b BIGINT, r REAL, d DOUBLE, n DECIMAL(10,2), f BOOLEAN, "
                    + "v VARCHAR(20), c CHAR(3), dt DATE, tm TIME, ts TIMESTAMP)");
            s.execute("CREATE TABLE small (i INTEGER)");
            s.execute("CREATE TABLE blobs (x BLOB)");
        }
        id = open(ProtocolType.JDBC, URL, Map.of());
    }

    // One column of a batch: a null flag before each value, then the value, little-endian.
    @SafeVarargs
    private static <T> ByteString column(BiConsumer<ByteBuffer, T> writer, T... values) {
        // Fixed at 256 bytes, so a column whose encoded values are longer throws
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        for (T value : values) {
            buffer.put((byte) (value == null ? 1 : 0));
            if (value != null) {
                writer.accept(buffer, value);
            }
        }
        // flip limits the copy to the bytes written; for example, INT with 1 and null gives 1 + 4
        // + 1 = 6 bytes.
        return ByteString.copyFrom(buffer.flip());
    }

    private static final BiConsumer<ByteBuffer, Integer> INT = ByteBuffer::putInt;
    private static final BiConsumer<ByteBuffer, Long> LONG = ByteBuffer::putLong;
    private static final BiConsumer<ByteBuffer, Double> DOUBLE = ByteBuffer::putDouble;
    /**
     * A boolean takes one byte, 1 for true and 0 for false.
     */
    private static final BiConsumer<ByteBuffer, Boolean> BOOL = (b, v) -> b.put((byte) (v ? 1 : 0));
    private static final BiConsumer<ByteBuffer, String> TEXT = (b, v) -> {
        byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
        // A four-byte byte count, then the UTF-8 bytes; "äbc" has a count of 4 because ä takes two
        // bytes.
        b.putInt(bytes.length).put(bytes);
    };

    /**
     * rows must match the number of values in every column; the tests number blocks from 0 within
     * each insert.
     */
    private static boolean insert(long block, List<ByteString> columns, int rows) {
        return stub.insertData(InsertDataRequest.newBuilder().setProtocolId(id).setBlockNumber(block)
                .addAllColumnData(columns).setNumRows(rows).build()).getSuccess();
    }

    private static void start(String sql) {
        stub.startInsertData(StartInsertDataRequest.newBuilder().setProtocolId(id).setQuery(sql).build());
    }

    private static void end() {
        stub.endInsertData(EndInsertDataRequest.newBuilder().setProtocolId(id).build());
    }

    @Test
    void insertsBatchesOfEveryType() {
        start("INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        // Twelve columns in table order. REAL, DOUBLE and DECIMAL all take 8-byte doubles, DATE
        // and TIMESTAMP take 8-byte longs, and TIME takes a 4-byte int. The second row is null
        // everywhere except s and f.
        assertTrue(insert(0, List.of(column(INT, 1, null), column(INT, 7, 8), column(LONG, 9000000000L, null),
                column(DOUBLE, 0.5, null), column(DOUBLE, 2.25, null), column(DOUBLE, 12.5, null),
                column(BOOL, true, false), column(TEXT, "äbc", null), column(TEXT, "xy", null),
                column(LONG, 1704153600L, null), column(INT, 45296, null), column(LONG, 1704164645123456L, null)), 2));
        // (Integer) null passes a single null value; a bare null would be taken as the whole
        // varargs array.
        assertTrue(insert(1, List.of(column(INT, 3), column(INT, (Integer) null), column(LONG, -1L), column(DOUBLE, -0.5),
                column(DOUBLE, 1e10), column(DOUBLE, 0.01), column(BOOL, (Boolean) null), column(TEXT, ""),
                column(TEXT, "abc"), column(LONG, 0L), column(INT, 0), column(LONG, 0L)), 1));
        end();

        // NULLS FIRST puts block 0's second row, whose i is null, ahead of i = 1 and i = 3.
        List<Row> rows = fetchAll(id, "SELECT * FROM t ORDER BY i NULLS FIRST");
        assertEquals(3, rows.size());
        Row nulls = rows.get(0);
        assertEquals(8, nulls.getValues(1).getI());
        assertFalse(nulls.getValues(6).getB());
        for (int i : new int[] {0, 2, 3, 4, 5, 7, 8, 9, 10, 11}) {
            // A SQL NULL comes back with no union field set.
            assertEquals(Value.UnionCase.UNION_NOT_SET, nulls.getValues(i).getUnionCase(), "column " + i);
        }
        Row full = rows.get(1);
        assertEquals(1, full.getValues(0).getI());
        assertEquals(7, full.getValues(1).getI());
        assertEquals(9000000000L, full.getValues(2).getI());
        assertEquals(0.5, full.getValues(3).getD());
        assertEquals(2.25, full.getValues(4).getD());
        assertEquals(12.5, full.getValues(5).getD());
        assertTrue(full.getValues(6).getB());
        assertEquals("äbc", full.getValues(7).getStr());
        // CHAR(3) pads xy with one trailing space.
        assertEquals("xy ", full.getValues(8).getStr());
        // Date, time and timestamp return the same numbers that were inserted, so the encoding
        // going in matches the one coming out.
        assertEquals(1704153600L, full.getValues(9).getDt().getValue());
        assertEquals(45296, full.getValues(10).getT().getValue());
        assertEquals(1704164645123456L, full.getValues(11).getTs().getValue());
        assertEquals(3, rows.get(2).getValues(0).getI());
        assertEquals(1e10, rows.get(2).getValues(4).getD());
    }

    @Test
    void followsTheBlockNumberRules() {
        start("INSERT INTO small VALUES (?)");
        insert(0, List.of(column(INT, 1, 2)), 2);
        // Block 0 sent again is accepted but not inserted twice: the table ends with 3 rows, not
        // 5.
        insert(0, List.of(column(INT, 1, 2)), 2);
        // Skipping from block 0 to block 2 fails but leaves the insert open, since block 1 is
        // still accepted afterwards.
        fails(Status.Code.INTERNAL, () -> insert(2, List.of(column(INT, 3)), 1));
        insert(1, List.of(column(INT, 3)), 1);
        end();
        assertEquals(3, fetchAll(id, "SELECT * FROM small").size());

        // A BLOB column is refused at start, and the message names H2's type for it.
        String message = fails(Status.Code.INTERNAL, () -> start("INSERT INTO blobs VALUES (?)")).getStatus().getDescription();
        assertTrue(message.contains("BINARY LARGE OBJECT"), message);
    }
}
