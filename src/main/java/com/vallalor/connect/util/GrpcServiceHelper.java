package com.vallalor.connect.util;

import com.elverel.jdbc.SQLExceptionWithDriverInfo;
import com.elverel.odata.ODataException;
import com.vallalor.connect.grpc.ProtocolServerInterceptor;

import io.grpc.Context;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.logging.LoggingMeterRegistry;
import io.micrometer.newrelic.NewRelicMeterRegistry;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * What the gRPC services share: the logging context of a call, the errors a client sees, and the meter registries.
 */
public class GrpcServiceHelper {
    /**
     * These keys use the ASCII marshaller, so their names must be lowercase and must not end in
     * "-bin", as gRPC requires.
     */
    public static final Metadata.Key<String> SQLSTATE_KEY = key("tableau-sqlstate");
    public static final Metadata.Key<String> ERROR_CODE_KEY = key("tableau-error-code");
    public static final Metadata.Key<String> DRIVER_NAME_KEY = key("tableau-driver-name");
    public static final Metadata.Key<String> DRIVER_VERSION_KEY = key("tableau-driver-version");
    public static final Metadata.Key<String> ODATA_RESPONSE_CODE_KEY = key("tableau-odata-response-code");

    private static Metadata.Key<String> key(String name) {
        return Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER);
    }

    /**
     * The log4j thread context of a call: the protocol id and what the interceptor read from the headers.
     * The values of the tableau-session, user and request headers stand under the keys handed on as client info.
     */
    public static Map<String, String> getLoggingContext(long protocolId) {
        Map<String, String> ctx = new HashMap<>();
        ctx.put("protocol", Long.toString(protocolId));
        ctx.put("user", valueOf(ProtocolServerInterceptor.CONTEXT_USER));
        ctx.put("site", valueOf(ProtocolServerInterceptor.CONTEXT_SITE));
        ctx.put("sess", valueOf(ProtocolServerInterceptor.CONTEXT_SESSION));
        ctx.put("req", valueOf(ProtocolServerInterceptor.CONTEXT_REQUEST));
        ctx.put("local-req", valueOf(ProtocolServerInterceptor.CONTEXT_LOCAL_REQUEST));
        return ctx;
    }

    private static String valueOf(Context.Key<Object> key) {
        // Reads the current gRPC context, so this only sees the call's values on a thread that
        // carries that context. A missing value becomes an empty string, so every key is always
        // present.
        return key.get() == null ? "" : key.get().toString();
    }

    public static <T> void handleSQLException(StreamObserver<T> responseObserver, SQLException e) {
        Metadata trailers = new Metadata();
        putIfPresent(trailers, SQLSTATE_KEY, e.getSQLState());
        // The error code is always sent, even 0. The other values are sent only when they are
        // non-empty.
        trailers.put(ERROR_CODE_KEY, Integer.toString(e.getErrorCode()));
        if (e instanceof SQLExceptionWithDriverInfo) {
            SQLExceptionWithDriverInfo info = (SQLExceptionWithDriverInfo) e;
            putIfPresent(trailers, DRIVER_NAME_KEY, info.getDriverName());
            putIfPresent(trailers, DRIVER_VERSION_KEY, info.getDriverVersion());
        }
        // Every SQL error goes out as INTERNAL; clients tell errors apart only by the trailers.
        responseObserver.onError(Status.INTERNAL.withDescription(formatExceptionMessageForResponse(e.getMessage()))
                .asException(trailers));
    }

    public static <T> void handleODataException(StreamObserver<T> responseObserver, ODataException e) {
        Metadata trailers = new Metadata();
        putIfPresent(trailers, ODATA_RESPONSE_CODE_KEY, e.getResponseCode());
        responseObserver.onError(Status.INTERNAL.withDescription(formatExceptionMessageForResponse(e.getMessage()))
                .asException(trailers));
    }

    private static void putIfPresent(Metadata trailers, Metadata.Key<String> key, String value) {
        // Null and empty values are skipped, because gRPC Metadata does not take null values.
        if (StringUtils.isNotEmpty(value)) {
            trailers.put(key, value);
        }
    }

    /**
     * What a client sees of a failure: its message, never a stack trace.
     */
    public static String formatExceptionMessageForResponse(String message) {
        // A null or blank message becomes a fixed text, so the client never gets an empty
        // description.
        return StringUtils.defaultIfBlank(message, "The request failed.");
    }

    /**
     * Creates the meter registry of the given kind: "newRelic", whose account id, API key and URI are read from the
     * system properties tableau.newrelic.accountId, tableau.newrelic.apiKey and tableau.newrelic.uri, or "logging".
     * With bindJvmMetrics, the JVM's memory, garbage collection and thread meters are bound to it.
     */
    public static MeterRegistry initMeterRegistry(String kind, boolean bindJvmMetrics, Tags tags) {
        MeterRegistry registry;
        // Any kind other than "newRelic" gives a logging registry. A null kind throws.
        if (kind.equals("newRelic")) {
            registry = NewRelicMeterRegistry.builder(key -> System.getProperty("tableau." + key)).build();
        } else {
            registry = new LoggingMeterRegistry();
        }
        // Common tags are set before the JVM binders register their meters, so those meters carry
        // the tags too.
        registry.config().commonTags(tags);
        if (bindJvmMetrics) {
            new JvmMemoryMetrics().bindTo(registry);
            new JvmGcMetrics().bindTo(registry);
            new JvmThreadMetrics().bindTo(registry);
        }
        return registry;
    }
}
