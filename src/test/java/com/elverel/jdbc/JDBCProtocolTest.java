/*
 * Exercises the protocol lifecycle of the gRPC service: constructing JDBC protocols for a stub
 * driver URL and for an in-memory H2 database, then setting capabilities, listing, checking and
 * closing them. Errors are expected as INTERNAL status, with the SQLState and message carried to
 * the client. The last test follows a PEM value, given as a connection attribute, into a temporary
 * file that exists only while the protocol is open.
 */
package com.elverel.jdbc;

import com.vallalor.connect.ServerTestBase;
import com.vallalor.connect.generated.ProtocolServiceProtos.CloseProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConnectionCheckRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolResponse;
import com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolDescription;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JDBCProtocolTest extends ServerTestBase {
    static final String H2_URL = "jdbc:h2:mem:protocol;DB_CLOSE_DELAY=-1";

    private static boolean connected(long id) {
        // Returns the service's connected flag; for an unknown id the call itself fails.
        return stub.isConnected(ConnectionCheckRequest.newBuilder().setProtocolId(id).build()).getConnected();
    }

    @Test
    void opensStubAndDatabaseProtocolsAndClosesThem() {
        ConstructProtocolResponse response = stub.constructProtocol(ConstructProtocolRequest.newBuilder()
                .setType(ProtocolType.JDBC).setUrl("jdbc:stub:x").putAttr(":protocol-id", "77").build());
        assertEquals(77, response.getProtocolId());
        assertEquals("stubby", response.getVersionDetails().getDriverName());
        assertEquals("1.1", response.getVersionDetails().getDriverInternalVersionString());
        assertEquals("0.1", response.getVersionDetails().getDbmsVersionString());

        long h2 = open(ProtocolType.JDBC, H2_URL, Map.of());
        stub.setCapability(SetCapabilityRequest.newBuilder().setProtocolId(h2).setKey("CAP_JDBC_QUERY_CANCEL").setValue("yes").build());
        assertTrue(connected(h2));
        String dialect = stub.getDialectProperties(ProtocolRequest.newBuilder().setProtocolId(h2).build()).getDialectProperties();
        // Dialect properties arrive as JSON text, and the escaped pattern checks that the
        // identifier quote string is a double quote.
        assertTrue(dialect.startsWith("{") && dialect.contains("\"identifier-quote-string\":\"\\\"\""), dialect);

        List<Long> listed = stub.listProtocols(EmptyMessage.getDefaultInstance()).getProtocolsList().stream()
                .map(ProtocolDescription::getProtocolId).collect(Collectors.toList());
        // containsAll rather than equality, so other open protocols do not break the check.
        assertTrue(listed.containsAll(List.of(77L, h2)), listed.toString());

        stub.closeProtocol(CloseProtocolRequest.newBuilder().setProtocolId(h2).build());
        // Once closed, the id is unknown: the check fails with SQLState 01002 and a description
        // that names the id.
        StatusRuntimeException e = fails(Status.Code.INTERNAL, () -> connected(h2));
        assertEquals("01002", sqlState(e));
        assertEquals("Protocol id " + h2 + " not found", e.getStatus().getDescription());
    }

    @Test
    void connectErrorsReachTheClientWithTheirSQLState() {
        // With the badpassword attribute the connect fails, and both SQLState 28000 and a
        // driver-version trailer reach the client.
        StatusRuntimeException badPassword = fails(Status.Code.INTERNAL,
                () -> open(ProtocolType.JDBC, "jdbc:stub:x", Map.of("badpassword", "true")));
        assertEquals("28000", sqlState(badPassword));
        assertEquals("3.2", badPassword.getTrailers().get(Metadata.Key.of("tableau-driver-version", Metadata.ASCII_STRING_MARSHALLER)));

        // No driver accepts the jdbc:nothing URL, which is reported as IM003.
        StatusRuntimeException unknownUrl = fails(Status.Code.INTERNAL, () -> open(ProtocolType.JDBC, "jdbc:nothing:x", Map.of()));
        assertEquals("IM003", sqlState(unknownUrl));
        assertEquals("No suitable driver installed, or the URL is incorrect", unknownUrl.getStatus().getDescription());

        // Without the :protocol-id attribute the construct call is refused outright.
        StatusRuntimeException noId = fails(Status.Code.INTERNAL, () -> stub.constructProtocol(ConstructProtocolRequest.newBuilder()
                .setType(ProtocolType.JDBC).setUrl("jdbc:stub:x").build()));
        assertEquals("Protocol attributes must contain protocol id.", noId.getStatus().getDescription());
    }

    @Test
    void keepsPemPropertiesInFilesWhileConnected() throws IOException {
        // System.nanoTime makes the PEM text unique to this run, so files left behind by other
        // runs never match.
        String pem = "-----BEGIN CERTIFICATE-----\nMIIB" + System.nanoTime() + "\n-----END CERTIFICATE-----\n";
        long id = open(ProtocolType.JDBC, "jdbc:stub:x", Map.of("sslrootcert", pem));
        // Exactly one ssl- file holds the text while connected, and none remains after close.
        assertEquals(1, pemFiles(pem).size());
        stub.closeProtocol(CloseProtocolRequest.newBuilder().setProtocolId(id).build());
        assertEquals(0, pemFiles(pem).size());
    }

    private static List<Path> pemFiles(String pem) throws IOException {
        // try-with-resources closes the directory stream that Files.list keeps open.
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return files.filter(f -> f.getFileName().toString().startsWith("ssl-")).filter(f -> {
                try {
                    return Files.readString(f).equals(pem);
                } catch (IOException e) {
                    return false;
                }
            }).collect(Collectors.toList());
        }
    }
}
