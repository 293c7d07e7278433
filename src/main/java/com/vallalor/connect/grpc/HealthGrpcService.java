/*
 * Answers every health check with SERVING, whatever service name the request gives. Only the unary
 * check is overridden.
 */
package com.vallalor.connect.grpc;

import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.stub.StreamObserver;

/**
 * The standard grpc.health.v1 service: the server is serving while it runs.
 */
public class HealthGrpcService extends HealthGrpc.HealthImplBase {

    @Override
    public void check(HealthCheckRequest request, StreamObserver<HealthCheckResponse> responseObserver) {
        responseObserver.onNext(HealthCheckResponse.newBuilder()
                .setStatus(HealthCheckResponse.ServingStatus.SERVING)
                .build());
        // Closes the call after its single response.
        responseObserver.onCompleted();
    }
}
