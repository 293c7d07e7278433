/*
 * Builds and runs a gRPC server that exposes the protocol service, wrapped by
 * ProtocolServerInterceptor, next to a health service, with all settings taken from system
 * properties. The constructor picks the service implementation, an integration-test variant when
 * IntegrationTestGrpcProtocolService.useTestService() says so, and gives it a New Relic flag and
 * metric tags for the pod and host. start() then binds either a Unix domain socket or a TCP port
 * and writes the resulting endpoint to the file named by tableau.port.file, so another process can
 * find it. shutdown() stops the server and blocks until it has terminated.
 */
package com.vallalor.connect.grpc;

import com.vallalor.connect.service.ProtocolService;
import com.vallalor.connect.util.IntegrationTestGrpcProtocolService;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.NettyServerBuilder;
import io.micrometer.core.instrument.Tags;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.unix.DomainSocketAddress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Grpc services server.
 *
 */
public class GrpcProtocolServer {

    private final static String PROTOCOLSERVER_PORT = "protocolserver.port";
    private final static String TABLEAU_UNIX_DOMAIN_PATH = "tableau.unix.domain.path";
    private final static String PROTOCOLSERVER_LOCALHOST = "protocolserver.localhost";
    private final static String TABLEAU_PORT_FILE = "tableau.port.file";
    private final Logger m_logger = LoggerFactory.getLogger(GrpcProtocolServer.class);

    /**
     * Stays null until one of the two start methods builds it, and shutdown and awaitTermination
     * do nothing to the server while it is null.
     */
    private Server m_server;
    private final GrpcProtocolService m_protocolService;

    public GrpcProtocolServer() {
        // Boolean.valueOf gives false when the property is unset or holds anything but "true" in
        // any letter case, so metrics go to the logging registry by default.
        final boolean newrelicEnabled = Boolean.valueOf(System.getProperty("tableau.newrelic.enabled"));
        Tags tags = getTags(Tags.empty());

        if (IntegrationTestGrpcProtocolService.useTestService()) {
            m_protocolService = new IntegrationTestGrpcProtocolService(new ProtocolService(), newrelicEnabled, tags);
        } else {
            m_protocolService = new GrpcProtocolService(new ProtocolService(), newrelicEnabled, tags);
        }
    }

    public void start() throws Exception {

        try {
            // Listen on a Unix domain socket only on Linux and when explicitly enabled.
            // Otherwise, listen on a local TCP socket.
            boolean isLinux = System.getProperty("os.name").startsWith("Linux");
            boolean unixDomainEnabled = Boolean.valueOf(System.getProperty("tableau.unix.domain.enabled"));
            // Both conditions must hold, so any non-Linux os.name, or an unset flag, falls through
            // to a TCP listener.
            if (isLinux && unixDomainEnabled) {
                startServerUnixDomain();
            } else {
                startServerLocalTcp();
            }
        } catch (Exception e) {
            // Logs and rethrows, so the caller still sees the failure.
            m_logger.error("Failed to start Grpc services.", e);
            throw e;
        }
    }

    private void startServerLocalTcp() throws IOException {
        // Start and run.

        int portNumber = 0;
        // With the property unset the port stays 0, which lets the OS choose a free port; the real
        // port is read back from m_server.getPort() after start. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String port = System.getProperty(PROTOCOLSERVER_PORT);
        if (port != null) {
            portNumber = Integer.valueOf(port);
        }
        // The default "true" binds the loopback name only, while any other value binds the
        // wildcard address on all interfaces.
        boolean useLocalhost = Boolean.valueOf(System.getProperty(PROTOCOLSERVER_LOCALHOST, "true"));
        SocketAddress address = useLocalhost ?
                new InetSocketAddress("localhost", portNumber) :
                new InetSocketAddress(portNumber);
        // Only the protocol service passes through the interceptor; the health service is added
        // without it.
        ServerServiceDefinition intercepted = ServerInterceptors.intercept(m_protocolService, new ProtocolServerInterceptor());

        // The property is in megabytes: the default "4" gives 4 * 1024 * 1024 = 4194304 bytes.
        int maxInboundMessageSize = Integer.valueOf(System.getProperty("java.grpc.max.message.size.inbound", "4")) * 1024 * 1024;

        m_server = NettyServerBuilder
                .forAddress(address)
                .addService(intercepted)
                .addService(new HealthGrpcService())
                .maxInboundMessageSize(maxInboundMessageSize)
                .build();
        m_server.start();

        // getPort reports the port actually bound, so a configured 0 logs the OS-chosen number.
        String msg = String.format("Grpc started, listening on %d.", m_server.getPort());
        String inetAddressMsg = String.format("Protocol Server InetAddress HostAddress=%s , CanonicalHostName=%s , HostName=%s",
                java.net.InetAddress.getLocalHost().getHostAddress(),
                java.net.InetAddress.getLocalHost().getCanonicalHostName(),
                java.net.InetAddress.getLocalHost().getHostName()
        );
        m_logger.info(msg);
        m_logger.info(inetAddressMsg);
        // Only the port number is written, with no host name.
        writeEndpointToFile(Integer.toString(m_server.getPort()));
    }

    private void startServerUnixDomain() throws IOException {
        String socketPath = System.getProperty(TABLEAU_UNIX_DOMAIN_PATH);
        // A random int can be negative, so the default path may end in a minus sign, e.g. "-42".
        if (socketPath == null) {
            // If the user didn't explicitly provide a socket path, we'll pick one for them in /tmp.
            socketPath = "/tmp/jprotocol-server-domain-socket-" + new Random().nextInt();
        }

        // Refuse to start if the socket file already exists, so an existing
        // domain socket is not clobbered.
        if (Files.exists(Paths.get(socketPath))) {
            String msg = String.format(
                    "A socket file already exists at : %s. " +
                    "Delete the file and try again.",
                    socketPath);
            throw new IOException(msg);
        }

        // The domain socket channel below needs the native epoll transport, so the server cannot
        // start on this path without it.
        if (!Epoll.isAvailable()) {
            String msg = "Epoll not available, can't attach to unix domain socket.";
            m_logger.error(msg);
            throw new RuntimeException(msg);
        }

        // One boss thread accepts connections, and the worker group uses Netty's default thread
        // count for the traffic.
        EpollEventLoopGroup boss = new EpollEventLoopGroup(1);
        EpollEventLoopGroup worker = new EpollEventLoopGroup();

        ServerServiceDefinition intercepted = ServerInterceptors.intercept(m_protocolService, new ProtocolServerInterceptor());

        int maxInboundMessageSize = Integer.valueOf(System.getProperty("java.grpc.max.message.size.inbound", "4")) * 1024 * 1024;

        m_server = NettyServerBuilder
                .forAddress(new DomainSocketAddress(socketPath))
                .channelType(EpollServerDomainSocketChannel.class)
                .bossEventLoopGroup(boss)
                .workerEventLoopGroup(worker)
                .addService(intercepted)
                .addService(new HealthGrpcService())
                .maxInboundMessageSize(maxInboundMessageSize)
                .build();
        m_server.start();

        String msg = String.format("Grpc started, attached to %s", socketPath);
        m_logger.info(msg);
        // Unlike the TCP path, this message also goes to standard output.
        System.out.println(msg);
        // Here the socket path, not a port, is the endpoint written for other processes.
        writeEndpointToFile(socketPath);
    }

    /**
     * An unset tableau.port.file only logs a warning and returns, so the server keeps running
     * without a port file.
     */
    private void writeEndpointToFile(String endpoint) throws FileNotFoundException {
        String portFilePath = System.getProperty(TABLEAU_PORT_FILE);
        if (portFilePath == null) {
            m_logger.warn("tableau.port.file system property not set.");
            return;
        }

        try {
            File portFile = new File(portFilePath);
            // PrintStream(File) creates or truncates the file, so the file ends up holding the
            // single endpoint line; a path that cannot be opened throws FileNotFoundException.
            PrintStream output = new PrintStream(portFile);
            output.println(endpoint);
            output.close();
        } catch (FileNotFoundException e) {
            m_logger.error("Failed to write port file.", e);
            throw e;
        }
        m_logger.info("Wrote endpoint to file {}", portFilePath);
    }


    /**
     * Stops accepting new calls and then waits with no timeout for calls already running, so this
     * can block for as long as those calls take.
     */
    public void shutdown() {
        if (null != m_server) {
            m_server.shutdown();
            awaitTermination();
        }

        System.out.println("Server shutdown.");
    }

    /**
     * Restoring the interrupt flag lets callers up the stack see that the wait was cut short.
     */
    public void awaitTermination() {
        try {
            if (null != m_server) {
                m_server.awaitTermination();
            }
        } catch (InterruptedException e) {
            // interrupted while waiting; keep the interrupt for the caller
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each host lookup can throw; because tags is reassigned after each step, tags added before a
     * failure survive, e.g. the pod tag remains when getLocalHost fails.
     */
    private Tags getTags(Tags tags) {
        try {
            // An unset tableau.pod property gives a pod tag of "localhost".
            tags = tags.and("pod", Optional.ofNullable(System.getProperty("tableau.pod")).orElse("localhost"));
            tags = tags.and("HostAddress", java.net.InetAddress.getLocalHost().getHostAddress());
            tags = tags.and("CanonicalHostName", java.net.InetAddress.getLocalHost().getCanonicalHostName());
        } catch (Exception e) {
            m_logger.error(
                    "Failed to load Grpc services server host information", e);
        }
        return tags;
    }
}
