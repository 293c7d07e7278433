package com.vallalor.connect.util;

import com.vallalor.connect.grpc.GrpcProtocolService;
import com.vallalor.connect.grpc.ProtocolServerInterceptor;
import com.vallalor.connect.service.ProtocolService;

import io.grpc.stub.StreamObserver;
import io.micrometer.core.instrument.Tags;

import java.sql.SQLException;

/**
 * The protocol service with failures on demand, so that a client can try its handling of driver errors:
 * a call that carries the tableau-test-stub header fails before doing anything, with the header's value as its
 * SQLState. Used instead of GrpcProtocolService when the system property tableau.integration.test.service is true.
 */
public class IntegrationTestGrpcProtocolService extends GrpcProtocolService {

    public IntegrationTestGrpcProtocolService(ProtocolService protocolService, boolean newrelicEnabled, Tags tags) {
        super(protocolService, newrelicEnabled, tags);
    }

    public static boolean useTestService() {
        return Boolean.getBoolean("tableau.integration.test.service");
    }

    @Override
    protected <ReqT, RespT> void wrap(StreamObserver<RespT> responseObserver, String callName, long protocolId,
                                      boolean exclusive, Action action) {
        Object testStub = ProtocolServerInterceptor.CONTEXT_TEST_STUB.get();
        if (testStub == null || testStub.toString().isEmpty()) {
            super.wrap(responseObserver, callName, protocolId, exclusive, action);
        } else {
            super.wrap(responseObserver, callName, protocolId, exclusive, () -> {
                throw new SQLException("Failure requested by the tableau-test-stub header.", testStub.toString());
            });
        }
    }
}
