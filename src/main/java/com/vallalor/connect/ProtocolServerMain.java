package com.vallalor.connect;

import com.elverel.util.AppConfig;
import com.vallalor.connect.grpc.GrpcProtocolServer;

/**
 * Starts the protocol server and serves until the process ends.
 */
public class ProtocolServerMain {

    public static void main(String[] args) throws Exception {
        // Set before the server starts, so no request can see the flag still false.
        AppConfig.setProtocolServer(true);
        GrpcProtocolServer server = new GrpcProtocolServer();
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        server.awaitTermination();
    }
}
