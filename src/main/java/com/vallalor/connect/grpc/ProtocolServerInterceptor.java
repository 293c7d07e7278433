/*
 * Gate every incoming gRPC call on an optional shared-secret header, then copy a fixed set of
 * request headers into the gRPC Context for the handlers that run after it. When the
 * tableau.auth.required property is true, interceptCall compares the tableau-auth header against
 * the tableau.password property with constantTimeAreEqual and closes the call as UNAUTHENTICATED
 * on mismatch. Otherwise it reads two Base64 binary headers and four text headers, puts empty
 * strings in place of absent ones, and runs the rest of the call with those values under the
 * public Context keys.
 */
package com.vallalor.connect.grpc;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolServerInterceptor implements ServerInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolServerInterceptor.class);

    /**
     * gRPC requires keys ending in -bin to use a binary marshaller; getBinaryHeader turns the
     * bytes of these two headers into UTF-8 text.
     */
    private static final Metadata.Key<byte[]> HEADER_USER_BIN = Metadata.Key.of("tableau-user-bin", Metadata.BINARY_BYTE_MARSHALLER);
    private static final Metadata.Key<byte[]> HEADER_SITE_BIN = Metadata.Key.of("tableau-site-bin", Metadata.BINARY_BYTE_MARSHALLER);
    private static final Metadata.Key<String> HEADER_SESSION = Metadata.Key.of("tableau-session", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> HEADER_REQUEST = Metadata.Key.of("tableau-request", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> HEADER_AUTH = Metadata.Key.of("tableau-auth", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> HEADER_LOCAL_REQUEST = Metadata.Key.of("tableau-local-request", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> HEADER_TEST_STUB = Metadata.Key.of("tableau-test-stub", Metadata.ASCII_STRING_MARSHALLER);

    /**
     * Handlers read these with key.get(); interceptCall always stores Strings under them, empty
     * when the matching header was absent.
     */
    public static final Context.Key<Object> CONTEXT_USER = Context.key("user");
    public static final Context.Key<Object> CONTEXT_SITE = Context.key("site");
    public static final Context.Key<Object> CONTEXT_SESSION = Context.key("session");
    public static final Context.Key<Object> CONTEXT_REQUEST = Context.key("request");
    public static final Context.Key<Object> CONTEXT_LOCAL_REQUEST = Context.key("local-request");
    public static final Context.Key<Object> CONTEXT_TEST_STUB = Context.key("test-stub");

    /**
     * Treats the header bytes as Base64 text, decodes them, and reads the result as UTF-8; callers
     * check containsKey first, because headers.get returns null for a missing key.
     */
    String getBinaryHeader(Metadata headers, Metadata.Key<byte[]> key) {
        byte[] decoded = Base64.getDecoder().decode(headers.get(key));
        return new String(decoded, StandardCharsets.UTF_8);
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
        // Authentication is checked before any header is read, so a rejected call never reaches
        // next.
        if (requiresAuth() && !authenticated(headers)) {
            SocketAddress sourceAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
            String sourceAddressString = sourceAddress == null ? "unknown" : sourceAddress.toString();
            LOGGER.warn("Failed authentication from {}.", sourceAddressString);

            // Closing the call and returning a listener with no overrides ends the call here, so
            // the handler is never started and later client messages are ignored.
            call.close(Status.UNAUTHENTICATED.withDescription("Missing service credentials."), new Metadata());
            return new ServerCall.Listener<ReqT>(){};
        }

        // Every context value is optional. If our headers don't contain the desired context
        // key/value then populate with empty value.
        String username = "";
        String site = "";
        String session = "";
        String request = "";
        String localRequest = "";
        String testStub = "";

        if (headers.containsKey(HEADER_USER_BIN)) {
            username = getBinaryHeader(headers, HEADER_USER_BIN);
        }

        if (headers.containsKey(HEADER_SITE_BIN)) {
            site = getBinaryHeader(headers, HEADER_SITE_BIN);
        }

        if (headers.containsKey(HEADER_SESSION)) {
            session = headers.get(HEADER_SESSION);
        }

        if (headers.containsKey(HEADER_REQUEST)) {
            request = headers.get(HEADER_REQUEST);
        }

        if (headers.containsKey(HEADER_LOCAL_REQUEST)) {
            localRequest = headers.get(HEADER_LOCAL_REQUEST);
        }

        if (headers.containsKey(HEADER_TEST_STUB)) {
          testStub = headers.get(HEADER_TEST_STUB);
        }

        // withValues takes at most four key/value pairs per call, hence the two chained calls; the
        // result derives from the current context, so earlier values stay visible too.
        Context context = Context.current()
                .withValues(CONTEXT_USER, username,
                            CONTEXT_SITE, site,
                            CONTEXT_SESSION, session,
                            CONTEXT_REQUEST, request)
                .withValues(CONTEXT_LOCAL_REQUEST, localRequest,
                            CONTEXT_TEST_STUB, testStub);

        // Contexts.interceptCall attaches this context around the handler start and each listener
        // callback, so handler code can read it on whichever thread gRPC uses.
        return Contexts.interceptCall(context, call, headers, next);
    }

    private boolean requiresAuth() {
        // Boolean.valueOf gives true only for the text true in any letter case; an unset property
        // gives false, so authentication is off by default.
        return Boolean.valueOf(System.getProperty("tableau.auth.required"));
    }

    private boolean authenticated(Metadata headers) {
        String password = System.getProperty("tableau.password");
        // A missing header becomes an empty string, so auth is never null below; if
        // tableau.password is unset, the null password never matches those bytes and every call is
        // rejected while auth is required.
        String auth = Optional.ofNullable(headers.get(HEADER_AUTH)).orElse("");
        return constantTimeAreEqual(
                password == null ? null : password.getBytes(StandardCharsets.UTF_8),
                auth == null ? null : auth.getBytes(StandardCharsets.UTF_8));
    }

    /*
     * Compares two byte arrays without stopping at the first difference, so the time taken
     * does not reveal where the arrays differ.
     */
    public static boolean constantTimeAreEqual(byte[] a, byte[] b) {
        // The same reference, including both null, counts as equal; a single null or differing
        // lengths returns false at once.
        if(a == b) {
            return true;
        }

        if(a == null || b == null) {
            return false;
        }

        if(a.length != b.length) {
            return false;
        }
        // OR-ing the XOR of every byte pair leaves nonEqual zero only if all pairs match; e.g.
        // {1,2} against {1,3} gives 0 | 1 = 1, so false.
        int nonEqual = 0;
        for (int i = 0; i != a.length; ++i) {
            nonEqual |= (a[i] ^ b[i]);
        }
        return nonEqual == 0;
    }
}
