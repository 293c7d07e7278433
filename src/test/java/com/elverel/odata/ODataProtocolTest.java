/*
 * Runs the OData protocol end to end through the real gRPC server. A local HTTP server that serves
 * the test resources folder is started once for the class. Each test opens protocols through the
 * inherited stub: v2 URLs with no properties, v4 URLs with the READER credentials. The private
 * helpers turn the returned protobuf rows and column metadata into plain strings and value lists,
 * so they can be compared with the expected constants.
 */
package com.elverel.odata;

import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.vallalor.connect.ServerTestBase;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.EnumerateNamesRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ReadTableMetadataRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage;

import io.grpc.Metadata;
import io.grpc.Status;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import odata.ODataStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType.ODATA;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OData protocol through the real server, against the stand-in serving src/test/resources/odata: v2 (Atom XML)
 * and v4 (JSON, demanding the credentials of READER), each with People over two pages.
 */
class ODataProtocolTest extends ServerTestBase {
  /**
   * Trailer key under which the server reports the HTTP status of a failed OData request; the
   * error test reads it from the exception's trailers.
   */
  private static final Metadata.Key<String> RESPONSE_CODE =
      Metadata.Key.of("tableau-odata-response-code", Metadata.ASCII_STRING_MARSHALLER);
  /**
   * Connection properties passed to every v4 open; without them the v4 service answers 401, as the
   * error test checks.
   */
  private static final Map<String, String> READER = Map.of("username", "reader", "password", "s3cret");
  /**
   * Expected columns in the form written by describe: remote name, remote type, the list of path
   * parts, then the complex and nullable flags. A complex property such as Address becomes one
   * column per member, named with an underscore, while the list keeps the path.
   */
  private static final List<String> PEOPLE_COLUMNS = List.of("ID RDT_I4 [ID]", "Name RDT_STR [Name] nullable",
      "Active RDT_BOOL [Active] nullable", "Born RDT_DBTIMESTAMP [Born] nullable",
      "Address_Street RDT_STR [Address, Street] complex nullable",
      "Address_City RDT_STR [Address, City] complex nullable");
  /**
   * Expected People rows over both pages, in the shape values produces: integers as Long,
   * timestamps as epoch microseconds and unset cells as null. Arrays.asList is used because
   * List.of rejects nulls.
   */
  private static final List<List<Object>> PEOPLE_ROWS = List.of(
      Arrays.asList(1L, "Ann", true, micros("1990-01-02T03:04:05Z"), "Main St 1", "Oslo"),
      Arrays.asList(2L, null, false, null, "Elm St 2", null),
      Arrays.asList(3L, "Cy", true, micros("2001-02-03T04:05:06Z"), null, null));

  /**
   * Created in startStandIn and closed in stopStandIn; all tests in the class share it.
   */
  private static ODataStandIn standIn;
  /**
   * Root URL of the local server, ending in a slash, so tests append paths such as v2/ or
   * v4/People.
   */
  private static String base;

  @BeforeAll
  static void startStandIn() throws Exception {
    // Port 0 lets the OS pick a free port, which is read back through port(); false keeps the
    // server from printing each request.
    standIn = new ODataStandIn(Path.of(ODataProtocolTest.class.getResource("/odata").toURI()), 0, false);
    base = "http://localhost:" + standIn.port() + "/";
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    standIn.stop();
  }

  @Test
  void constructProtocolAnswersWithTheServiceVersionOnServiceAndFeedUrls() {
    // The version comes back whether the URL names the service root or a single feed.
    assertEquals("2.0", driverVersion(base + "v2/", Map.of()));
    assertEquals("4.0", driverVersion(base + "v4/People", READER));
  }

  @Test
  void enumerateNamesListsTheEntitySetsOrTheOneFeed() {
    // tableNames sorts the names, so the order in which the service lists its entity sets does not
    // matter; a feed URL yields only that one set.
    assertEquals(List.of("People", "Tags"), tableNames(open(ODATA, base + "v2/", Map.of())));
    assertEquals(List.of("People", "Tags"), tableNames(open(ODATA, base + "v4/", READER)));
    assertEquals(List.of("People"), tableNames(open(ODATA, base + "v2/People", Map.of())));
  }

  @Test
  void readTableMetadataFlattensComplexProperties() {
    // The same expected columns must hold for both versions, so flattening cannot depend on
    // whether the metadata is Atom XML or JSON.
    for (long id : new long[] {open(ODATA, base + "v2/", Map.of()), open(ODATA, base + "v4/", READER)}) {
      List<ColumnMetadata> columns = stub.readTableMetadata(ReadTableMetadataRequest.newBuilder()
          .setProtocolId(id).setTable("People").build()).getColumnMetadataList();
      assertEquals(PEOPLE_COLUMNS, columns.stream().map(ODataProtocolTest::describe).collect(Collectors.toList()));
    }
    // Notes is not in $metadata, so its columns come from its feed, which leaves out a property of an unknown type.
    assertEquals(List.of("Info_Text", "Title"), stub.readTableMetadata(ReadTableMetadataRequest.newBuilder()
        .setProtocolId(open(ODATA, base + "v2/", Map.of())).setTable("Notes").build()).getColumnMetadataList()
        .stream().map(ColumnMetadata::getRemoteName).collect(Collectors.toList()));
  }

  @Test
  void fetchResultsAnswersEveryEntityOfBothPagesInBlocks() {
    // A capacity of 2 against three People rows forces at least two blocks. The loop therefore
    // checks that rows spread over both service pages and several blocks still arrive complete and
    // in order.
    System.setProperty(ProtobufResultSet.PROP_BLOCK_CAPACITY, "2");
    try {
      for (long id : new long[] {open(ODATA, base + "v2/", Map.of()), open(ODATA, base + "v4/", READER)}) {
        stub.runQuery(QueryRequest.newBuilder().setProtocolId(id).setQuery("People").build());
        List<List<Object>> rows = new ArrayList<>();
        TuplesMessage tuples;
        long blockNumber = 0;
        do {
          // The post-increment sends the current block number, starting at 0, and then advances it
          // until the server flags end of data.
          tuples = stub.fetchResults(FetchRequest.newBuilder().setProtocolId(id).setBlockNumber(blockNumber++).build());
          assertTrue(tuples.getData().getRowsCount() <= 2, tuples.toString());
          tuples.getData().getRowsList().forEach(row -> rows.add(values(row)));
        } while (!tuples.getEndOfData());
        assertEquals(PEOPLE_ROWS, rows);
      }
    }
    finally {
      // Cleared even when an assertion fails, so later tests in the same JVM see the default block
      // capacity.
      System.clearProperty(ProtobufResultSet.PROP_BLOCK_CAPACITY);
    }
  }

  @Test
  void fetchResultsAnswersGuidBinaryAndDecimalValues() {
    // The v2 Tags row carries a GUID and a binary value, and both are expected back as strings.
    assertEquals(List.of(Arrays.asList("a", "0f8fad5b-d9cb-469f-a165-70867728950e", "AQID")),
        fetchAll(open(ODATA, base + "v2/", Map.of()), "Tags").stream().map(ODataProtocolTest::values)
            .collect(Collectors.toList()));
    // The v4 Tags row carries a decimal, which is expected back as a double, so only its
    // double-precision value is compared.
    assertEquals(List.of(Arrays.asList("a", 1.2345678901234568)),
        fetchAll(open(ODATA, base + "v4/", READER), "Tags").stream().map(ODataProtocolTest::values)
            .collect(Collectors.toList()));
  }

  @Test
  void httpErrorsReachTheClientWithTheirCode() {
    // A missing entity set and missing credentials both surface as INTERNAL; only the trailer
    // tells the 404 and the 401 apart.
    assertEquals("404", fails(Status.Code.INTERNAL, () -> open(ODATA, base + "v2/Nothing", Map.of()))
        .getTrailers().get(RESPONSE_CODE));
    assertEquals("401", fails(Status.Code.INTERNAL, () -> open(ODATA, base + "v4/", Map.of()))
        .getTrailers().get(RESPONSE_CODE));
  }

  /**
   * Opens a protocol only to read its version string. The id comes from nanoTime, which makes a
   * clash with the small ids that open counts up from unlikely.
   */
  private static String driverVersion(String url, Map<String, String> properties) {
    return stub.constructProtocol(ConstructProtocolRequest.newBuilder().setType(ODATA).setUrl(url)
        .putAllProperties(properties).putAttr(":protocol-id", Long.toString(System.nanoTime())).build())
        .getVersionDetails().getDriverInternalVersionString();
  }

  private static List<String> tableNames(long id) {
    // Takes the value at index 2 of each returned row as the table name, then sorts the names.
    return stub.enumerateNames(EnumerateNamesRequest.newBuilder().setProtocolId(id)
        .setType(EnumerateNamesRequest.EnumerateNamesType.TABLE).build()).getData().getRowsList().stream()
        .map(row -> row.getValues(2).getStr()).sorted().collect(Collectors.toList());
  }

  /**
   * Builds the one-line form used by PEOPLE_COLUMNS; the path list prints in List.toString form,
   * for example [Address, City].
   */
  private static String describe(ColumnMetadata column) {
    return column.getRemoteName() + " " + column.getRemoteType() + " " + column.getComplexNameList()
        + (column.getComplexType() ? " complex" : "") + (column.getNullable() ? " nullable" : "");
  }

  /**
   * Turns a protobuf row into a mutable list of plain Java values; timestamps give their raw
   * value, which micros reproduces for the expected rows.
   */
  private static List<Object> values(DataStream.Row row) {
    return row.getValuesList().stream().map(value -> {
      switch (value.getUnionCase()) {
        case I: return value.getI();
        case B: return value.getB();
        case D: return value.getD();
        case STR: return value.getStr();
        case TS: return value.getTs().getValue();
        // An unset union marks a null cell, which is why the expected rows hold nulls.
        case UNION_NOT_SET: return null;
        // Any other case falls back to the message text, so an unhandled type shows up as an
        // unexpected string in the failing assertion.
        default: return value.toString();
      }
    }).collect(Collectors.toCollection(ArrayList::new));
  }

  /**
   * Epoch microseconds computed from milliseconds, so sub-millisecond digits are dropped; for
   * example 1990-01-02T03:04:05Z gives 631249445000 ms, times 1000 = 631249445000000.
   */
  private static long micros(String instant) {
    return Instant.parse(instant).toEpochMilli() * 1000;
  }
}
