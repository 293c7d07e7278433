/*
 * Base for tests that talk to a real gRPC protocol server. Before a test class runs, the server
 * starts on port 0 and writes the port it chose to a temporary file. That port is read back to
 * build a plaintext channel and a blocking stub, which subclasses share through static fields.
 * Subclasses can set system properties and then call startServer to change how the server comes
 * up. The helpers open protocols with fresh ids, drain a query block by block, and assert that a
 * call fails with a given gRPC status.
 */
package com.vallalor.connect;

import com.vallalor.connect.generated.ProtocolServiceGrpc;
import com.elverel.data.generated.DataStream;
import com.vallalor.connect.generated.ProtocolServiceProtos.ConstructProtocolRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.FetchRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.ProtocolType;
import com.vallalor.connect.generated.ProtocolServiceProtos.QueryRequest;
import com.vallalor.connect.generated.ProtocolServiceProtos.TuplesMessage;
import com.vallalor.connect.grpc.GrpcProtocolServer;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.NettyChannelBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Starts the real server on a free local port, as the start command does, and gives a client stub.
 */
public abstract class ServerTestBase {
    /**
     * Source of client-chosen protocol ids; the atomic counter keeps ids distinct under concurrent
     * calls, and the first id is 1001.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1000);
    /**
     * Trailer key holding the SQLSTATE of a failure; sqlState reads it.
     */
    static final Metadata.Key<String> SQLSTATE = Metadata.Key.of("tableau-sqlstate", Metadata.ASCII_STRING_MARSHALLER);

    protected static GrpcProtocolServer server;
    protected static ManagedChannel channel;
    protected static ProtocolServiceGrpc.ProtocolServiceBlockingStub stub;

    @BeforeAll
    protected static void startServer() throws Exception {
        Path portFile = Files.createTempFile("protocolserver", ".port");
        // Port 0 asks for any free port; the real port is known only after start, through the port
        // file.
        System.setProperty("protocolserver.port", "0");
        System.setProperty("tableau.port.file", portFile.toString());
        server = new GrpcProtocolServer();
        server.start();
        // Read right after start returns, so start must already have written the file; trim drops
        // a trailing newline.
        int port = Integer.parseInt(Files.readString(portFile).trim());
        channel = NettyChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        stub = ProtocolServiceGrpc.newBlockingStub(channel);
    }

    @AfterAll
    protected static void stopServer() {
        // The client channel is closed first, then the server.
        channel.shutdownNow();
        server.shutdown();
    }

    /**
     * Sends a new id in the :protocol-id attribute and returns the id the server answers with.
     */
    protected static long open(ProtocolType type, String url, Map<String, String> properties) {
        long id = NEXT_ID.incrementAndGet();
        return stub.constructProtocol(ConstructProtocolRequest.newBuilder()
                .setType(type).setUrl(url).putAllProperties(properties)
                .putAttr(":protocol-id", Long.toString(id)).build()).getProtocolId();
    }

    /**
     * Runs the query, then fetches blocks 0, 1, 2 and so on until one is marked end of data. The
     * rows of that last block are still collected.
     */
    protected static List<DataStream.Row> fetchAll(long protocolId, String query) {
        stub.runQuery(QueryRequest.newBuilder().setProtocolId(protocolId).setQuery(query).build());
        List<DataStream.Row> rows = new ArrayList<>();
        TuplesMessage tuples;
        long blockNumber = 0;
        do {
            tuples = stub.fetchResults(FetchRequest.newBuilder().setProtocolId(protocolId).setBlockNumber(blockNumber++).build());
            rows.addAll(tuples.getData().getRowsList());
        } while (!tuples.getEndOfData());
        return rows;
    }

    /**
     * Asserts that the call throws StatusRuntimeException with that code, showing the message on a
     * mismatch. The exception is returned so callers can inspect its description or trailers.
     */
    protected static StatusRuntimeException fails(Status.Code code, Runnable call) {
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, call::run);
        assertEquals(code, e.getStatus().getCode(), e.getMessage());
        return e;
    }

    protected static String sqlState(StatusRuntimeException e) {
        // Null when the trailers carry no SQLSTATE, as Metadata.get returns null for an absent
        // key.
        return e.getTrailers().get(SQLSTATE);
    }
}
