/*
 * Checks that rows written as blocks read back unchanged. A query on an in-memory H2 database is
 * written block by block in each format, and the bytes are joined into one stream. That stream is
 * read through the matching block source and ProtobufSource and compared row by row. A second test
 * parses a hand-written text block whose fields stand on lines of their own.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.jdbc.SerializedResultSet.Format;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BlockStreamTest {

  @ParameterizedTest
  @EnumSource(Format.class)
  void rowsWrittenByNextBlockReadBackThroughTheBlockSource(Format format) throws Exception {
    // Mirrors the VALUES rows of the query: every column holds one null, and the strings include
    // an empty one, quotes with a newline, and a non-ASCII letter.
    List<List<Object>> expected = List.of(
        Arrays.asList(1L, "one", 1.5, true),
        Arrays.asList(2L, null, -2.25, false),
        Arrays.asList(3L, "drei \"quoted\"\nline", null, null),
        Arrays.asList(null, "", 0.0, true),
        Arrays.asList(5L, "f\u00fcnf", 5e300, false));

    ByteArrayOutputStream written = new ByteArrayOutputStream();
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
      ProtobufJDBCResultSet blocks = new ProtobufJDBCResultSet(connection.createStatement().executeQuery(
          "SELECT CAST(a AS BIGINT), CAST(b AS VARCHAR), CAST(c AS DOUBLE PRECISION), CAST(d AS BOOLEAN) FROM (VALUES"
              + " (1, 'one', 1.5, TRUE), (2, NULL, -2.25, FALSE), (3, 'drei \"quoted\"' || CHAR(10) || 'line', NULL, NULL),"
              + " (NULL, '', 0.0, TRUE), (5, 'f\u00fcnf', 5e300, FALSE)) AS t(a, b, c, d)"),
          format, Optional.empty(), 2, false, false, false, false);
      ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
      // Each call fills the one reused buffer with a block; appending the bytes up to its limit
      // puts the blocks one after another in a single stream.
      while (blocks.nextBlock(buffer) != ProtobufJDBCResultSet.NO_MORE_BLOCKS) {
        written.write(buffer.array(), 0, buffer.limit());
      }
      blocks.close();
    }

    ByteArrayInputStream input = new ByteArrayInputStream(written.toByteArray());
    ProtobufSource source = new ProtobufSource(format == Format.Binary
        ? new BlockStream.BinaryBlockSource(input) : new BlockStream.TextBlockSource(input));
    List<List<Object>> read = new ArrayList<>();
    while (source.hasMore()) {
      read.add(source.getNext());
    }
    source.close();
    // List equality also checks the Long, String, Double and Boolean types that each value reads
    // back as, so a value read as an Integer fails.
    assertEquals(expected, read);
  }

  @Test
  void textBlockFieldsOnLinesOfTheirOwnStayApart() throws Exception {
    // The block ends at the endblock line.
    String text = "rows {\nstatus: PARTIAL\nvalues {\ni: 1\n}\n}\nendblock\n";
    DataStream.Block block = new BlockStream.TextBlockSource(
        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).next();
    assertEquals(DataStream.Row.RowStatus.PARTIAL, block.getRows(0).getStatus());
    assertEquals(1, block.getRows(0).getValues(0).getI());
  }
}
