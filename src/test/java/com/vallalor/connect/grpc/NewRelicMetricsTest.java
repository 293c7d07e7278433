/*
 * Checks that the server pushes its meters over HTTP when the metrics properties are set. A JDK
 * HttpServer on a free local port records each request, as its path plus its body, into a queue;
 * gzip-encoded bodies are unzipped first. The properties point the server at that listener with a
 * one-second step. The test then makes one call and waits for a payload that names it.
 */
package com.vallalor.connect.grpc;

import com.sun.net.httpserver.HttpServer;
import com.vallalor.connect.ServerTestBase;
import com.vallalor.connect.generated.ProtocolServiceProtos.EmptyMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class NewRelicMetricsTest extends ServerTestBase {
    /**
     * Paired by index with the values set in startServer, and cleared in stopListener.
     */
    static final String[] PROPERTIES = {"tableau.newrelic.enabled", "tableau.newrelic.accountId",
        "tableau.newrelic.apiKey", "tableau.newrelic.uri", "tableau.newrelic.step"};
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    static HttpServer listener;

    @BeforeAll
    protected static void startServer() throws Exception {
        listener = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Handles every path; the sender gets back only a 200 with no body.
        listener.createContext("/", exchange -> {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            body.transferTo(out);
            received.add(exchange.getRequestURI().getPath() + " " + out.toString(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        listener.start();
        // PT1S is an ISO-8601 duration of one second, so meters are sent often enough for the
        // 20-second wait below.
        String[] values = {"true", "42", "key", "http://localhost:" + listener.getAddress().getPort(), "PT1S"};
        for (int i = 0; i < PROPERTIES.length; i++) {
            System.setProperty(PROPERTIES[i], values[i]);
        }
        // Started only after the properties are set, so the server comes up with metrics on.
        ServerTestBase.startServer();
    }

    @AfterAll
    static void stopListener() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        listener.stop(0);
    }

    @Test
    void sendsTheServiceMetersToNewRelic() throws Exception {
        stub.listProtocols(EmptyMessage.getDefaultInstance());
        long deadline = System.currentTimeMillis() + 20_000;
        String sent = "";
        // Appends payloads until one mentions listProtocols or 20 seconds pass. When a second
        // passes with nothing, poll returns null, which is appended as the text "null" and does
        // not disturb the contains checks.
        while (!sent.contains("listProtocols") && System.currentTimeMillis() < deadline) {
            sent += received.poll(1, TimeUnit.SECONDS);
        }
        // The account id 42 from the properties must appear in the request path, and the payloads
        // must hold both a pool size meter and the call just made.
        assertTrue(sent.contains("/v1/accounts/42/events") && sent.contains("javaprotocolserviceProtocolpoolSize")
                && sent.contains("listProtocols"));
    }
}
