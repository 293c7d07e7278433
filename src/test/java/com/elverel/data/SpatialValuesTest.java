/*
 * Checks how ProtobufJDBCResultSet encodes spatial columns into protobuf row blocks, using an
 * in-memory H2 database whose result sets are wrapped in dynamic proxies. The retyped helper makes
 * one column report a geometry type and, when asked, return a Struct built by struct and array, so
 * no spatial database is needed. One test sets a tiny block byte limit so that a large value is
 * split over several rows. The other two pass a polygon and an arc as element-info triples plus
 * ordinates, and expect WKB bytes for the polygon and a refusal for the arc.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.DataStream.LargeValue.ValueStatus;
import com.elverel.data.generated.DataStream.Row.RowStatus;
import com.elverel.jdbc.SerializedResultSet.Format;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpatialValuesTest {
  /**
   * Opened before each test and closed after it; the unnamed in-memory H2 URL gives each
   * connection its own private database.
   */
  private Connection connection;

  @BeforeEach
  void connect() throws Exception {
    connection = DriverManager.getConnection("jdbc:h2:mem:");
  }

  @AfterEach
  void disconnect() throws Exception {
    connection.close();
  }

  @Test
  void geometryLargerThanTheBlockIsSplitOverPartialAndLastRows() throws Exception {
    // Seed 7 makes the bytes the same on every run, so a failure can be replayed exactly.
    byte[] wkb = new byte[1500];
    new Random(7).nextBytes(wkb);
    PreparedStatement statement = connection.prepareStatement("SELECT 42 AS id, CAST(? AS VARCHAR) AS g, 'after' AS tail");
    // The bytes travel as uppercase hex text, and the final assertion only passes if the encoder
    // turns that text back into the raw bytes.
    statement.setString(1, HexFormat.of().withUpperCase().formatHex(wkb));
    // Column 2 now reports VARCHAR with type name geometry; no override value is given, so
    // getObject still returns H2's hex string.
    ResultSet rs = retyped(statement.executeQuery(), 2, Types.VARCHAR, "geometry", null);
    ProtobufJDBCResultSet blocks = new ProtobufJDBCResultSet(rs, Format.Binary, Optional.empty(),
        ProtobufResultSet.BLOCK_CAPACITY_DEFAULT, false, false, false, true);
    // A 100-byte block limit against a 1500-byte value forces the value over many rows, which the
    // rows.size() > 2 check relies on.
    blocks.setBlockSizeBytesMax(100);

    List<DataStream.Row> rows = new ArrayList<>();
    // The do-while fetches at least one block before asking hasMoreData.
    do {
      rows.addAll(blocks.nextBlock().getRowsList());
    } while (blocks.hasMoreData());
    blocks.close();

    // The value goes out over PARTIAL rows, the last piece marked LAST; a LAST row ends the row
    // with the columns after the value.
    DataStream.Row last = rows.remove(rows.size() - 1);
    assertEquals(RowStatus.LAST, last.getStatus());
    assertEquals("after", last.getValues(2).getStr());
    // The first row still carries the columns before the large value, here id 42.
    assertEquals(42, rows.get(0).getValues(0).getI());
    assertTrue(rows.size() > 2, "rows: " + rows.size());
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    // Each row left after removing the LAST row holds one piece in column 1. Only the final piece
    // is marked LAST, and joining the pieces in order must rebuild the input.
    for (int i = 0; i < rows.size(); i++) {
      DataStream.LargeValue piece = rows.get(i).getValues(1).getLv();
      assertEquals(RowStatus.PARTIAL, rows.get(i).getStatus());
      assertEquals(i < rows.size() - 1 ? ValueStatus.PARTIAL : ValueStatus.LAST, piece.getStatus());
      joined.writeBytes(piece.getBt().toByteArray());
    }
    assertArrayEquals(wkb, joined.toByteArray());
  }

  @Test
  void sdoPolygonWithHoleIsSentAsWkb() throws Exception {
    // Five attributes: two leading numbers, a null third, element info as (offset, type,
    // interpretation) triples, and the ordinates. The triples start rings at ordinates 1 and 11,
    // so each ring takes 10 numbers: five x,y points, the last repeating the first.
    Object polygon = struct(2003, 4326, null,
        array(1, 1003, 1, 11, 2003, 1),
        array(0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 2, 4, 4, 4, 4, 2, 2, 2));

    // WKB size: 1 byte-order byte, a 4-byte type, a 4-byte ring count, then for each ring a 4-byte
    // point count and five points of two 8-byte doubles, so 1 + 4 + 4 + 2 * (4 + 80) = 177 bytes.
    ByteBuffer expected = ByteBuffer.allocate(1 + 4 + 4 + 2 * (4 + 5 * 16)).order(ByteOrder.LITTLE_ENDIAN);
    // Byte 1 marks little-endian in WKB, matching the buffer order; type 3 is Polygon, with 2
    // rings, the outer ring first and then the hole.
    expected.put((byte) 1).putInt(3).putInt(2);
    for (double[] ring : new double[][] {
        {0, 0, 10, 0, 10, 10, 0, 10, 0, 0}, {2, 2, 2, 4, 4, 4, 4, 2, 2, 2}}) {
      expected.putInt(5);
      for (double d : ring) {
        expected.putDouble(d);
      }
    }

    // The polygon fits in one block, so the value arrives as a single FULL piece.
    DataStream.Value value = sdoBlock(polygon).nextBlock().getRows(0).getValues(0);
    assertEquals(ValueStatus.FULL, value.getLv().getStatus());
    assertArrayEquals(expected.array(), value.getLv().getBt().toByteArray());
  }

  @Test
  void sdoArcIsRefused() throws Exception {
    // The third number of the single element triple is 2, which the expected message names as an
    // unsupported interpretation.
    Object arc = struct(2002, null, null, array(1, 2, 2), array(0, 0, 1, 1, 2, 0));
    ProtobufJDBCResultSet blocks = sdoBlock(arc);
    // The refusal surfaces when the block is built, not when the result set is wrapped.
    SQLException e = assertThrows(SQLException.class, blocks::nextBlock);
    assertTrue(e.getMessage().contains("interpretation 2 is not supported"), e.getMessage());
  }

  private ProtobufJDBCResultSet sdoBlock(Object geometry) throws Exception {
    // H2 supplies one row with one text column, and retyped makes it look like a STRUCT column
    // whose getObject answers with the given geometry.
    ResultSet rs = retyped(connection.createStatement().executeQuery("SELECT 'sdo' AS g"),
        1, Types.STRUCT, "MDSYS.SDO_GEOMETRY", geometry);
    return new ProtobufJDBCResultSet(rs, Format.Binary, Optional.empty(),
        ProtobufResultSet.BLOCK_CAPACITY_DEFAULT, false, false, false, false);
  }

  // Makes column `column` of an H2 result set report the given JDBC type and type name and,
  // if value is not null, answer getObject with it.
  private static ResultSet retyped(ResultSet rs, int column, int sqlType, String typeName, Object value)
      throws SQLException {
    ResultSetMetaData metadata = rs.getMetaData();
    ResultSetMetaData retypedMetadata = proxy(ResultSetMetaData.class, (p, m, args) -> {
      // column is boxed to Integer, so equals matches only a single int argument equal to it;
      // calls by column label pass through unchanged.
      boolean ours = args != null && args.length == 1 && args[0].equals(column);
      if (ours && m.getName().equals("getColumnType")) {
        return sqlType;
      }
      if (ours && m.getName().equals("getColumnTypeName")) {
        return typeName;
      }
      // Every other metadata call goes to the real H2 metadata.
      return call(m, metadata, args);
    });
    return proxy(ResultSet.class, (p, m, args) -> {
      // The wrapper must return the retyped metadata, or the encoder would see H2's real column
      // type.
      if (m.getName().equals("getMetaData")) {
        return retypedMetadata;
      }
      // The real call runs first even when its result is replaced, so H2 still reads the row as
      // usual.
      Object result = call(m, rs, args);
      boolean ours = args != null && args.length == 1 && args[0].equals(column);
      return ours && value != null && m.getName().equals("getObject") ? value : result;
    });
  }

  /**
   * Unwraps the real object's exception so callers see the SQLException itself; a checked
   * InvocationTargetException leaving a proxy handler would arrive wrapped in
   * UndeclaredThrowableException.
   */
  private static Object call(java.lang.reflect.Method m, Object target, Object[] args) throws Throwable {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static Struct struct(Object... attributes) {
    Object[] values = new Object[attributes.length];
    for (int i = 0; i < values.length; i++) {
      // Integer attributes become BigDecimal to match the BigDecimal ordinates from array; nulls
      // and Arrays are kept as given.
      values[i] = attributes[i] instanceof Integer ? new BigDecimal((Integer) attributes[i]) : attributes[i];
    }
    // Answers only getAttributes; any other method returns null.
    return proxy(Struct.class, (p, m, args) -> m.getName().equals("getAttributes") ? values : null);
  }

  private static Array array(double... numbers) {
    BigDecimal[] values = new BigDecimal[numbers.length];
    for (int i = 0; i < values.length; i++) {
      // BigDecimal.valueOf goes through Double.toString, so 10 becomes 10.0 with scale 1.
      values[i] = BigDecimal.valueOf(numbers[i]);
    }
    return proxy(Array.class, (p, m, args) -> m.getName().equals("getArray") ? values : null);
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }
}
