/*
 * Checks that the server started by the base class answers the standard gRPC health check and
 * holds no protocols. It also checks that a second server instance listens on a Unix domain socket
 * when both unix.domain properties are set before it is built. The socket test depends on Netty's
 * native epoll transport.
 */
package com.vallalor.connect;

import com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage;
import com.vallalor.connect.grpc.GrpcProtocolServer;

import io.grpc.ManagedChannel;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.unix.DomainSocketAddress;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerStartTest extends ServerTestBase {

    @Test
    void servesHealthAndListsNoProtocols() {
        assertEquals(HealthCheckResponse.ServingStatus.SERVING,
                HealthGrpc.newBlockingStub(channel).check(HealthCheckRequest.getDefaultInstance()).getStatus());
        // Nothing in this class opens a protocol, so the list is expected to be empty.
        assertEquals(0, stub.listProtocols(EmptyMessage.getDefaultInstance()).getProtocolsCount());
    }

    @Test
    void servesOnUnixDomainSocketWhenEnabled() throws Exception {
        // A fresh temporary directory gives a socket path that no other run uses.
        Path socket = Files.createTempDirectory("protocolserver").resolve("socket");
        System.setProperty("tableau.unix.domain.enabled", "true");
        System.setProperty("tableau.unix.domain.path", socket.toString());
        // Built only after both properties are set, so the new instance comes up with the socket
        // enabled.
        GrpcProtocolServer unixServer = new GrpcProtocolServer();
        // A single epoll thread is enough for one client channel; the channel type below must be
        // the epoll one to match this group.
        EpollEventLoopGroup group = new EpollEventLoopGroup(1);
        try {
            unixServer.start();
            ManagedChannel unixChannel = NettyChannelBuilder.forAddress(new DomainSocketAddress(socket.toString()))
                    .channelType(EpollDomainSocketChannel.class).eventLoopGroup(group).usePlaintext().build();
            assertEquals(HealthCheckResponse.ServingStatus.SERVING,
                    HealthGrpc.newBlockingStub(unixChannel).check(HealthCheckRequest.getDefaultInstance()).getStatus());
            unixChannel.shutdownNow();
        } finally {
            // The properties are cleared before shutdown, so they do not stay set for later tests
            // even if shutdown throws.
            System.clearProperty("tableau.unix.domain.enabled");
            System.clearProperty("tableau.unix.domain.path");
            unixServer.shutdown();
            group.shutdownGracefully();
        }
    }
}
