/*
 * Checks the guards the server puts around calls. When authentication is required, calls without
 * the right password are refused. Failure descriptions carry no stack trace. A call that needs a
 * protocol held by another call answers UNAVAILABLE. The auth properties are set after the shared
 * server has started, so the test depends on the server reading them per call.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.ServerTestBase;
import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.SetCapabilityRequest;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CallGuardsTest extends ServerTestBase {

    @Test
    void refusesCallsWithoutTheServicePasswordWhenAuthIsRequired() {
        System.setProperty("tableau.auth.required", "true");
        try {
            // With no password set, no call is let through.
            fails(Status.Code.UNAUTHENTICATED, () -> stub.listProtocols(EmptyMessage.getDefaultInstance()));
            System.setProperty("tableau.password", "s3cret");
            // Once a password is set, a call that sends no auth header is still refused.
            fails(Status.Code.UNAUTHENTICATED, () -> stub.listProtocols(EmptyMessage.getDefaultInstance()));
            Metadata headers = new Metadata();
            headers.put(Metadata.Key.of("tableau-auth", Metadata.ASCII_STRING_MARSHALLER), "s3cret");
            // The same call with the matching header must succeed; any exception here fails the
            // test.
            stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers)).listProtocols(EmptyMessage.getDefaultInstance());
        } finally {
            System.clearProperty("tableau.auth.required");
            System.clearProperty("tableau.password");
        }
    }

    @Test
    void otherFailuresAnswerTheirMessageOnly() {
        // The call must fail with INTERNAL; stack frame lines start with a tab and "at ", so their
        // absence shows that only the message was sent.
        StatusRuntimeException e = fails(Status.Code.INTERNAL,
                () -> stub.getDialectProperties(ProtocolRequest.newBuilder().setProtocolId(open(ProtocolType.JDBC, "jdbc:stub:x", Map.of())).build()));
        assertFalse(e.getStatus().getDescription().contains("\tat "), e.getStatus().getDescription());
    }

    @Test
    void anExclusiveCallOnABusyProtocolIsUnavailable() throws Exception {
        long id = open(ProtocolType.JDBC, "jdbc:stub:x", Map.of());
        // This call returns while the blockForever query keeps the protocol busy, which the steps
        // below rely on.
        stub.runQuery(QueryRequest.newBuilder().setProtocolId(id).setQuery("execute.blockForever").build());
        // A second query waits for the first to end while it holds the protocol.
        CountDownLatch done = new CountDownLatch(1);
        // Sent on the async stub so the test thread does not block; the latch counts down on
        // either outcome, because only the query's ending matters.
        ProtocolServiceGrpc.newStub(channel).runQuery(QueryRequest.newBuilder().setProtocolId(id).setQuery("select 1").build(),
                new StreamObserver<EmptyMessage>() {
                    public void onNext(EmptyMessage value) { }
                    public void onError(Throwable t) { done.countDown(); }
                    public void onCompleted() { done.countDown(); }
                });
        // Waits a second after sending the second query and before trying setCapability.
        Thread.sleep(1000);
        StatusRuntimeException e = fails(Status.Code.UNAVAILABLE, () -> stub.setCapability(
                SetCapabilityRequest.newBuilder().setProtocolId(id).setKey("k").setValue("v").build()));
        assertEquals("Protocol " + id + " is unavailable", e.getStatus().getDescription());
        // The waiting query must end, by result or error, within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
