/*
 * Starts the shared server with the integration-test service property set. A call carrying the
 * test-stub header must then fail with INTERNAL and return the header's value as its SQLSTATE
 * trailer, while the same call without the header succeeds.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.ServerTestBase;
import com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.stub.MetadataUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IntegrationTestServiceTest extends ServerTestBase {

    /**
     * Having the same signature hides the base method, so JUnit runs only this one, which sets the
     * property before starting the server.
     */
    @BeforeAll
    protected static void startServer() throws Exception {
        System.setProperty("tableau.integration.test.service", "true");
        ServerTestBase.startServer();
    }

    @AfterAll
    static void clearProperty() {
        System.clearProperty("tableau.integration.test.service");
    }

    @Test
    void failsCallsCarryingTheTestStubHeaderWithItsSQLState() {
        Metadata headers = new Metadata();
        headers.put(Metadata.Key.of("tableau-test-stub", Metadata.ASCII_STRING_MARSHALLER), "08S01");
        assertEquals("08S01", sqlState(fails(Status.Code.INTERNAL, () -> stub.withInterceptors(
                MetadataUtils.newAttachHeadersInterceptor(headers)).listProtocols(EmptyMessage.getDefaultInstance()))));
        assertEquals(0, stub.listProtocols(EmptyMessage.getDefaultInstance()).getProtocolsCount());
    }
}
